// Stand-in for the vendored logview4j log viewer: an event with an id and named values.
package callera.thirdparty.org.logview4j.event;

import java.util.EnumMap;
import java.util.Map;

public class LogView4JEvent
{
	private final LogView4JEventId id;
	private final Map<LogView4JEventKey, Object> values = new EnumMap<LogView4JEventKey, Object>(LogView4JEventKey.class);

	public LogView4JEvent(LogView4JEventId id)
	{
		this.id = id;
	}

	public LogView4JEventId getId()
	{
		return id;
	}

	public void set(LogView4JEventKey key, Object value)
	{
		values.put(key, value);
	}

	public Object get(LogView4JEventKey key)
	{
		return values.get(key);
	}
}
