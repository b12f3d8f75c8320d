// Stand-in for the vendored logview4j log viewer: what a viewer event is about.
package callera.thirdparty.org.logview4j.event;

public enum LogView4JEventId
{
	/** New log events arrived; they are under LogView4JEventKey.LOGGING_EVENTS. */
	LOGGING_EVENTS_RECEIVED
}
