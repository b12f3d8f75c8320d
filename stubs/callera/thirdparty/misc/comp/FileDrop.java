// Stand-in for the vendored misc drop-target helper: hands files and text dropped on a component to a listener.
package callera.thirdparty.misc.comp;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Makes a component (and, if asked, everything inside it) accept drops. Dropped files go to
 * filesDropped; dropped text goes to stringDropped with its MIME type, HTML ("text/html") being
 * preferred to plain text ("text/plain"). While something is dragged over, the component shows
 * the drag border.
 */
public class FileDrop
{
	public interface Listener
	{
		void filesDropped(File[] files);

		void stringDropped(String data, String type);
	}

	private static final DataFlavor HTML = flavor("text/html;class=java.lang.String");

	private final Component component;
	private final Border dragBorder;
	private final Listener listener;
	private Border normalBorder;
	private boolean dragging;

	public FileDrop(Component c, Border dragBorder, boolean recursive, Listener listener)
	{
		this.component = c;
		this.dragBorder = dragBorder;
		this.listener = listener;
		install(c, recursive);
	}

	private static DataFlavor flavor(String mime)
	{
		try
		{
			return new DataFlavor(mime);
		}
		catch(ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void install(Component c, boolean recursive)
	{
		new DropTarget(c, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter()
		{
			@Override
			public void dragEnter(DropTargetDragEvent e)
			{
				if(component instanceof JComponent && !dragging)
				{
					dragging = true;
					normalBorder = ((JComponent) component).getBorder();
					((JComponent) component).setBorder(dragBorder);
				}
				e.acceptDrag(DnDConstants.ACTION_COPY);
			}

			@Override
			public void dragExit(DropTargetEvent e)
			{
				restoreBorder();
			}

			@Override
			@SuppressWarnings("unchecked")
			public void drop(DropTargetDropEvent e)
			{
				restoreBorder();
				Transferable t = e.getTransferable();
				try
				{
					if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					{
						e.acceptDrop(DnDConstants.ACTION_COPY);
						List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
						listener.filesDropped(files.toArray(new File[0]));
					}
					else if(t.isDataFlavorSupported(HTML) || t.isDataFlavorSupported(DataFlavor.stringFlavor))
					{
						e.acceptDrop(DnDConstants.ACTION_COPY);
						boolean html = t.isDataFlavorSupported(HTML);
						String data = (String) t.getTransferData(html ? HTML : DataFlavor.stringFlavor);
						listener.stringDropped(data, html ? "text/html" : "text/plain");
					}
					else
					{
						e.rejectDrop();
						return;
					}
					e.dropComplete(true);
				}
				catch(Exception ex)
				{
					e.dropComplete(false);
				}
			}
		});
		if(recursive && c instanceof Container)
		{
			for(Component child : ((Container) c).getComponents())
			{
				install(child, true);
			}
		}
	}

	private void restoreBorder()
	{
		if(dragging)
		{
			dragging = false;
			((JComponent) component).setBorder(normalBorder);
		}
	}
}
