package pt.bratevex.dif.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Builds a description of an object from key/value items, as text ("key: value" lines). Values
 * that implement IObjectFormatter are nested.
 */
public class ObjectFormatter {

	public enum Format {
		TEXT
	}

	private static final String INDENT = "    ";

	private final List<Object> dumpedObjects;

	private final Format format;

	private final Map<String, Object> items = new LinkedHashMap<String, Object>();

	/**
	 * @param format the output format, TEXT when null
	 * @param dumpedObjects the objects being formatted up the call chain, shared with nested
	 *            formatters to break cycles. May be null.
	 */
	public ObjectFormatter(Format format, List<Object> dumpedObjects) {
		this.format = format == null ? Format.TEXT : format;
		// A fresh list is made when none is given, so a top-level formatter starts with nothing
		// marked.
		this.dumpedObjects = dumpedObjects == null ? new ArrayList<Object>() : dumpedObjects;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public ObjectFormatter addItem(String key, Object value) {
		// A repeated key replaces the value but keeps its first position, because items is a
		// LinkedHashMap.
		items.put(key, value);
		return this;
	}

	/**
	 * Adds the item only when value is not null. Returns this so calls can be chained.
	 */
	public ObjectFormatter addItemIfNotNull(String key, Object value) {
		if (value != null) {
			items.put(key, value);
		}
		return this;
	}

	public String getFormatedObject() {
		return toText("");
	}

	private String toText(String indent) {
		StringBuilder result = new StringBuilder();
		for (Entry<String, Object> item : items.entrySet()) {
			if (result.length() > 0) {
				result.append("\n");
			}
			// Example: items a=1 and b=a nested object with c=2 give "a: 1\nb:\n    c: 2".
			result.append(indent).append(item.getKey()).append(":");
			Object value = item.getValue();
			ObjectFormatter nested = getNestedFormatter(value);

			if (nested != null) {
				try {
					String nestedText = nested.toText(indent + INDENT);
					// An empty nested formatter leaves the line as just "key:".
					if (!nestedText.isEmpty()) {
						result.append("\n").append(nestedText);
					}
				} finally {
					// In finally, so the value is popped even when nested formatting throws and
					// the shared list stays balanced.
					release(value);
				}
			} else if (value instanceof IObjectFormatter && isDumped(value)) {
				result.append(" [cyclic reference to ").append(value.getClass().getSimpleName()).append("]");
			} else {
				// A null value prints as "key: null".
				result.append(" ").append(value);
			}
		}
		return result.toString();
	}

	/**
	 * The formatter of a nested IObjectFormatter value not yet being formatted, or null. When one
	 * is returned the value has been pushed on dumpedObjects and the caller must remove it.
	 */
	private ObjectFormatter getNestedFormatter(Object value) {
		if (!(value instanceof IObjectFormatter) || isDumped(value)) {
			return null;
		}
		// The value is pushed before toObjectFormatter runs, so a value that refers back to itself
		// finds itself already marked.
		dumpedObjects.add(value);
		ObjectFormatter nested = ((IObjectFormatter) value).toObjectFormatter(format, dumpedObjects);
		if (nested == null) {
			release(value);
		}
		return nested;
	}

	private void release(Object value) {
		// Searches from the end because the value was pushed last. Matching is by identity, so
		// equal but distinct objects are each formatted.
		for (int i = dumpedObjects.size() - 1; i >= 0; i--) {
			if (dumpedObjects.get(i) == value) {
				dumpedObjects.remove(i);
				return;
			}
		}
	}

	private boolean isDumped(Object value) {
		for (Object dumped : dumpedObjects) {
			if (dumped == value) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getFormatedObject();
	}
}
