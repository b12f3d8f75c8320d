// Stand-in for the vendored logview4j log viewer: a window with a table of log4j events.
package callera.thirdparty.org.logview4j.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import callera.sw.Session;
import callera.thirdparty.org.logview4j.dto.LogView4JLoggingEvent;
import callera.thirdparty.org.logview4j.event.LogView4JEvent;
import callera.thirdparty.org.logview4j.event.LogView4JEventId;
import callera.thirdparty.org.logview4j.event.LogView4JEventKey;

/**
 * The log viewer window. Its columns start shown or hidden as saved in the session; a right
 * click on the table header shows or hides them.
 */
public class LogView4JFrame extends JFrame
{
	private final LogTable logTable;

	public LogView4JFrame()
	{
		super("Log Viewer");
		Session s = Session.instance();
		logTable = new LogTable(!s.fetchBool(Session.LOGVIEWER_HIDE_TIME_COLUMN), !s.fetchBool(Session.LOGVIEWER_HIDE_LEVEL_COLUMN),
			!s.fetchBool(Session.LOGVIEWER_HIDE_SOURCE_COLUMN), !s.fetchBool(Session.LOGVIEWER_HIDE_STACKTRACE_COLUMN));
		getContentPane().add(new JScrollPane(logTable));
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	public LogTable getLogTable()
	{
		return logTable;
	}

	/** The table of log events, oldest first. */
	public static class LogTable extends JTable
	{
		private static final String[] NAMES = {"Time", "Level", "Source", "Message", "Stack Trace"};
		private static final int TIME = 0, LEVEL = 1, SOURCE = 2, STACKTRACE = 4;

		private final List<LogView4JLoggingEvent> rows = new ArrayList<LogView4JLoggingEvent>();
		private final TableColumn[] columns = new TableColumn[NAMES.length];
		private final boolean[] visible = {true, true, true, true, true};
		private final AbstractTableModel model;

		LogTable(boolean time, boolean level, boolean source, boolean stackTrace)
		{
			model = new AbstractTableModel()
			{
				private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

				@Override
				public int getRowCount()
				{
					return rows.size();
				}

				@Override
				public int getColumnCount()
				{
					return NAMES.length;
				}

				@Override
				public String getColumnName(int column)
				{
					return NAMES[column];
				}

				@Override
				public Object getValueAt(int row, int column)
				{
					LogView4JLoggingEvent e = rows.get(row);
					Object[] values = {format.format(e.time), e.level, e.source, e.message, e.stackTrace};
					return values[column];
				}
			};
			setModel(model);
			for(int i = 0; i < NAMES.length; i++)
			{
				columns[i] = getColumnModel().getColumn(i);
			}
			visible[TIME] = time;
			visible[LEVEL] = level;
			visible[SOURCE] = source;
			visible[STACKTRACE] = stackTrace;
			columns[3].setPreferredWidth(500);
			showColumns();

			getTableHeader().addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					if(!e.isPopupTrigger() && !SwingUtilities.isRightMouseButton(e))
					{
						return;
					}
					JPopupMenu menu = new JPopupMenu();
					for(int i : new int[] {TIME, LEVEL, SOURCE, STACKTRACE})
					{
						JCheckBoxMenuItem item = new JCheckBoxMenuItem(NAMES[i], visible[i]);
						item.addActionListener(a ->
						{
							visible[i] = item.isSelected();
							showColumns();
						});
						menu.add(item);
					}
					menu.show(getTableHeader(), e.getX(), e.getY());
				}
			});
		}

		// Puts the shown columns in the column model, in their usual order.
		private void showColumns()
		{
			while(getColumnModel().getColumnCount() > 0)
			{
				getColumnModel().removeColumn(getColumnModel().getColumn(0));
			}
			for(int i = 0; i < columns.length; i++)
			{
				if(visible[i])
				{
					getColumnModel().addColumn(columns[i]);
				}
			}
		}

		public boolean isTimeVisible()
		{
			return visible[TIME];
		}

		public boolean isLevelVisible()
		{
			return visible[LEVEL];
		}

		public boolean isSourceVisible()
		{
			return visible[SOURCE];
		}

		public boolean isStackTraceVisible()
		{
			return visible[STACKTRACE];
		}

		/**
		 * Adds the events of a LOGGING_EVENTS_RECEIVED event to the table and scrolls to the
		 * newest; may be called from any thread.
		 */
		@SuppressWarnings("unchecked")
		public void eventReceived(LogView4JEvent event)
		{
			if(event.getId() != LogView4JEventId.LOGGING_EVENTS_RECEIVED)
			{
				return;
			}
			List<LogView4JLoggingEvent> events = new ArrayList<LogView4JLoggingEvent>((List<LogView4JLoggingEvent>) event.get(LogView4JEventKey.LOGGING_EVENTS));
			SwingUtilities.invokeLater(() ->
			{
				int first = rows.size();
				rows.addAll(events);
				if(!events.isEmpty())
				{
					model.fireTableRowsInserted(first, rows.size() - 1);
					scrollRectToVisible(getCellRect(rows.size() - 1, 0, true));
				}
			});
		}
	}
}
