package callera.sw.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A HashMap that tells its listeners of each value added or removed. Replacing a key's value
 * reports the old value removed and the new one added; clear reports each value removed.
 */
@SuppressWarnings("serial")
public class NotifierHashMap<K, V> extends HashMap<K, V>
{
	public interface Listener<V>
	{
		void mapChanged(HashMapEvent<V> event);
	}

	public enum EventType
	{
		VALUE_ADDED,
		VALUE_REMOVED
	}

	public static final class HashMapEvent<V>
	{
		public final EventType type;
		public final V value;

		public HashMapEvent(EventType type, V value)
		{
			this.type = type;
			this.value = value;
		}
	}

	private final List<Listener<V>> listeners = new ArrayList<Listener<V>>();

	public void addListener(Listener<V> l)
	{
		listeners.add(l);
	}

	public void removeListener(Listener<V> l)
	{
		listeners.remove(l);
	}

	private void fire(EventType type, V value)
	{
		// A copy, so a listener may add or remove listeners while being told.
		for(Listener<V> l : new ArrayList<Listener<V>>(listeners))
		{
			l.mapChanged(new HashMapEvent<V>(type, value));
		}
	}

	@Override
	public V put(K key, V value)
	{
		boolean had = containsKey(key);
		V old = super.put(key, value);

		if(had)
		{
			fire(EventType.VALUE_REMOVED, old);
		}

		fire(EventType.VALUE_ADDED, value);
		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m)
	{
		for(Map.Entry<? extends K, ? extends V> e : m.entrySet())
		{
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V remove(Object key)
	{
		boolean had = containsKey(key);
		V old = super.remove(key);

		if(had)
		{
			fire(EventType.VALUE_REMOVED, old);
		}

		return old;
	}

	@Override
	public void clear()
	{
		List<V> old = new ArrayList<V>(values());
		super.clear();

		for(V v : old)
		{
			fire(EventType.VALUE_REMOVED, v);
		}
	}
}
