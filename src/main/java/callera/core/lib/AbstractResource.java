package callera.core.lib;

import java.io.IOException;

/**
 * Anything the game center lists and the editors open: resources, scenes, snippets, packs and
 * folders.
 */
public interface AbstractResource extends Comparable<AbstractResource>
{
	int getID();

	void setID(int ID);

	String getName();

	void setName(String name);

	String getDescription();

	AbstractResource copy();

	/**
	 * Copies the other resource's settings into this one.
	 */
	void setTo(AbstractResource r);

	void load() throws IOException;

	void unload();

	boolean hasLoaded();

	boolean isLocal();

	boolean isLinked();

	boolean isShared();

	void markAsShared(boolean shared);

	boolean isDownloaded();

	void markAsDownloaded(boolean downloaded);

	int getVersion();

	void setVersion(int version);

	int getOnlineID();

	void setOnlineID(int onlineID);

	Folder getParentFolder();

	void setParentFolder(Folder f);
}
