/*
 * Shows the application's log4j output in one log viewer window. init builds the window from saved
 * session sizes and flags, stores them back when the window closes, and attaches an appender to
 * the root logger that forwards each event to the window's table. popUp and setVisible change
 * visibility later on the Swing event thread and have no effect until init has created the frame.
 */
package callera.sw.app;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

import callera.sw.Session;
import callera.thirdparty.org.logview4j.dto.LogView4JLoggingEvent;
import callera.thirdparty.org.logview4j.event.LogView4JEvent;
import callera.thirdparty.org.logview4j.event.LogView4JEventId;
import callera.thirdparty.org.logview4j.event.LogView4JEventKey;
import callera.thirdparty.org.logview4j.ui.LogView4JFrame;

public final class LogViewer
{
	/**
	 * Created by init and shared by the window listener, the appender and the static visibility
	 * methods.
	 */
	private static LogView4JFrame frame;
	
	private LogViewer()
	{
	}
	
	public static void init()
	{
		final Session session = Session.instance();
		
		frame = new LogView4JFrame();
		frame.setSize(new Dimension(session.fetchInt("logviewer.width"), session.fetchInt("logviewer.height")));
		// Passing null centres the window on the screen.
		frame.setLocationRelativeTo(null);
		
		if(session.fetchBool("logviewer.maximized"))
		{
			frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
		}
		
		if(session.fetchBool("logviewer.ontop"))
		{
			frame.setAlwaysOnTop(true);
		}
		
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent we)
			{
				session.put("logviewer.ontop", frame.isAlwaysOnTop());
				session.put("logviewer.maximized", (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0);
				// The maximized flag is stored first, then the state is reset before the width and
				// height are read.
				frame.setExtendedState(0);
				session.put("logviewer.width", frame.getWidth());
				session.put("logviewer.height", frame.getHeight());
				session.put("logviewer.col.stacktrace", !frame.getLogTable().isStackTraceVisible());
				session.put("logviewer.col.level", !frame.getLogTable().isLevelVisible());
				session.put("logviewer.col.time", !frame.getLogTable().isTimeVisible());
				session.put("logviewer.col.source", !frame.getLogTable().isSourceVisible());
			}
		});
		
		// Escape hides the window unless it is set always on top, in which case the key does
		// nothing.
		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Minimize");
		frame.getRootPane().getActionMap().put("Minimize", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(!frame.isAlwaysOnTop())
				{
					frame.setVisible(false);
				}
			}
		});
		
		// No layout is needed because each event goes to the table whole, wrapped as a one-element
		// batch.
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			@Override
			public boolean requiresLayout()
			{
				return false;
			}
			
			@Override
			public void close()
			{
			}
			
			@Override
			protected void append(LoggingEvent event)
			{
				List<LogView4JLoggingEvent> lv4jLogEvents = new ArrayList<LogView4JLoggingEvent>();
				lv4jLogEvents.add(new LogView4JLoggingEvent(event));
				LogView4JEvent lv4jEvent = new LogView4JEvent(LogView4JEventId.LOGGING_EVENTS_RECEIVED);
				lv4jEvent.set(LogView4JEventKey.LOGGING_EVENTS, lv4jLogEvents);
				// This runs on whichever thread logged the event, not necessarily the Swing event
				// thread.
				frame.getLogTable().eventReceived(lv4jEvent);
			}
		};
		
		Filter filter = new Filter()
		{
			@Override
			public int decide(LoggingEvent event)
			{
				// Events from loggers whose name contains org.logview4j are denied so the viewer's
				// own logging isn't fed back into it; all others are left neutral.
				if(event.getLoggerName().contains("org.logview4j"))
				{
					return DENY;
				}
				
				return NEUTRAL;
			}
		};
		
		appender.addFilter(filter);
		Logger.getRootLogger().addAppender(appender);
	}
	
	/**
	 * If auto-show logs setting is on, shows the Log Viewer. Else, does nothing.
	 */
	public static void popUp()
	{
		if(
			Session.instance().fetchBool("ui.logs.autoshow")
		)
		{
			setVisible(true);
		}
	}
	
	public static void setVisible(final boolean visible)
	{
		// Runs on the event thread; the null check covers calls made before init.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if(frame != null)
				{
					frame.setVisible(visible);
				}
			}
		});
	}
	
	public static boolean isVisible()
	{
		// Gives false before init has created the frame.
		return frame != null && frame.isVisible();
	}
}
