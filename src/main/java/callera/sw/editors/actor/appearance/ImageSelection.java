/*
 * Wraps one image for the clipboard as a Transferable that offers a single flavor,
 * DataFlavor.imageFlavor, and hands back the same image object it was built with.
 */
package callera.sw.editors.actor.appearance;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image on its way to the clipboard, offered as a plain image.
 */
public final class ImageSelection implements Transferable
{
	private final Image image;

	public ImageSelection(Image image)
	{
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Goes through isDataFlavorSupported so the flavor listed and the flavor accepted cannot
		// drift apart.
		if(!isDataFlavorSupported(flavor))
		{
			throw new UnsupportedFlavorException(flavor);
		}

		return image;
	}
}
