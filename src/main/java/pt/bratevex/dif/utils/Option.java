package pt.bratevex.dif.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A key/value option, as shown in lists of values.
 */
public class Option<T> {

	private T key;

	private T value;

	public Option(T key, T value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * One option per map entry, in the map's iteration order. Null for a null map.
	 */
	public static <T> List<Option<T>> mapToOptions(Map<T, T> map) {
		// A null map gives null, and an empty map gives an empty list.
		if (map == null) {
			return null;
		}
		List<Option<T>> options = new ArrayList<Option<T>>();
		for (Entry<T, T> entry : map.entrySet()) {
			options.add(new Option<T>(entry.getKey(), entry.getValue()));
		}
		return options;
	}

	public T getKey() {
		return key;
	}

	public void setKey(T key) {
		this.key = key;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Example: key "pt" with value "Portuguese" gives "pt=Portuguese".
		return key + "=" + value;
	}
}
