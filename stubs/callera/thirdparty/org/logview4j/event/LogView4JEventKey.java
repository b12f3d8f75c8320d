// Stand-in for the vendored logview4j log viewer: the names of the values a viewer event carries.
package callera.thirdparty.org.logview4j.event;

public enum LogView4JEventKey
{
	/** A List of LogView4JLoggingEvent. */
	LOGGING_EVENTS
}
