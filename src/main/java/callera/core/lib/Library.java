/*
 * Holds one native library's record: an ID, a name, a file name, a platform type and an import
 * list, all fixed at construction, plus the library's file, which setLibraryFile can replace
 * later.
 */
package callera.core.lib;

import java.io.File;

/**
 * A native library the game links against for one platform ("Flash" or "iOS"), with the imports
 * it needs.
 */
public final class Library
{
	private final int ID;
	private final String name;
	private final String fileName;
	private final String type;
	private final String importList;
	/**
	 * This is the only field that can change; getLibraryFile returns whatever value was set last.
	 */
	private File libraryFile;

	public Library(int ID, String name, String fileName, String type, String importList, File libraryFile)
	{
		this.ID = ID;
		this.name = name;
		this.fileName = fileName;
		this.type = type;
		this.importList = importList;
		this.libraryFile = libraryFile;
	}

	public int getID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getType()
	{
		return type;
	}

	public String getImportList()
	{
		return importList;
	}

	public File getLibraryFile()
	{
		return libraryFile;
	}

	public void setLibraryFile(File libraryFile)
	{
		this.libraryFile = libraryFile;
	}
}
