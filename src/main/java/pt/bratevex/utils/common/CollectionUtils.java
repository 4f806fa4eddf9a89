package pt.bratevex.utils.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers to build and convert lists and maps.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Builds a map from alternating keys and values: toMap("k1", "v1", "k2", "v2"). A trailing key
	 * without value is mapped to null.
	 */
	public static Map<String, String> toMap(String... keyValuePairs) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (keyValuePairs != null) {
			for (int i = 0; i < keyValuePairs.length; i += 2) {
				// toMap("a", "1", "b") gives {a=1, b=null}; a repeated key keeps its first
				// position but takes the last value.
				result.put(keyValuePairs[i], i + 1 < keyValuePairs.length ? keyValuePairs[i + 1] : null);
			}
		}
		return result;
	}

	/**
	 * Parses "key1:value1,key2:'value 2'". Keys and values are trimmed; single quotes are kept as
	 * given, and commas or colons inside them do not split.
	 */
	public static Map<String, String> keyValueStringToMap(String keyValuePairs) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (StringUtils.isBlank(keyValuePairs)) {
			return result;
		}
		for (String pair : splitOutsideQuotes(keyValuePairs, ",")) {
			if (pair.trim().isEmpty()) {
				continue;
			}
			List<String> keyValue = splitOutsideQuotes(pair, ":");
			// A pair with no colon maps its key to null.
			String key = keyValue.get(0).trim();
			String value = null;
			if (keyValue.size() > 1) {
				// The value is everything after the first colon
				value = pair.substring(keyValue.get(0).length() + 1).trim();
			}
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Parses "key1=value1&key2=value2" ("," and ";" also separate pairs). A key without "=" gets
	 * an empty value.
	 */
	public static Map<String, String> stringToKeyValueMap(String keyValuePairs) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (StringUtils.isBlank(keyValuePairs)) {
			return result;
		}
		// The split ignores quotes, so neither keys nor values can contain "&", "," or ";".
		for (String pair : keyValuePairs.split("[&,;]")) {
			if (pair.trim().isEmpty()) {
				continue;
			}
			int pos = pair.indexOf('=');
			if (pos < 0) {
				result.put(pair.trim(), "");
			} else {
				// Only the first "=" splits: "a=b=c" gives a -> "b=c".
				result.put(pair.substring(0, pos).trim(), pair.substring(pos + 1).trim());
			}
		}
		return result;
	}

	public static String listToCommaSeparatedString(List<String> list) {
		return listToSeparatedString(list, ",");
	}

	public static String listToSeparatedString(List<String> list, String separator) {
		if (list == null) {
			// A null list gives null and an empty list gives ""; null items print as "null".
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String item : list) {
			if (!first) {
				result.append(separator);
			}
			result.append(item);
			first = false;
		}
		return result.toString();
	}

	private static List<String> splitOutsideQuotes(String value, String separator) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'') {
				// An unbalanced quote leaves the rest of the text unsplit.
				quoted = !quoted;
			} else if (!quoted && value.startsWith(separator, i)) {
				parts.add(value.substring(start, i));
				start = i + separator.length();
			}
		}
		// The last part is always added, so "a," gives ["a", ""] and "" gives [""].
		parts.add(value.substring(start));
		return parts;
	}
}
