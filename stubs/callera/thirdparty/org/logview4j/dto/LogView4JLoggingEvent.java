// Stand-in for the vendored logview4j log viewer: the parts of a log4j event the viewer shows.
package callera.thirdparty.org.logview4j.dto;

import java.util.Date;

import org.apache.log4j.spi.LoggingEvent;

public class LogView4JLoggingEvent
{
	public final Date time;
	public final String level;
	public final String source;
	public final String message;
	/** The stack trace of the event's exception, one line per frame, or "" without one. */
	public final String stackTrace;

	public LogView4JLoggingEvent(LoggingEvent event)
	{
		time = new Date(event.getTimeStamp());
		level = String.valueOf(event.getLevel());
		source = event.getLoggerName();
		message = event.getRenderedMessage();
		String[] trace = event.getThrowableStrRep();
		stackTrace = trace == null ? "" : String.join("\n", trace);
	}
}
