package pt.bratevex.utils.common;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

	/** HTML entities turned back into characters by unescapeHTMLCharactersWhiteList. "&lt;" and "&gt;" stay escaped. */
	private static final String[][] HTML_WHITE_LIST = {
			{"&#64;", "@"},
			{"&#43;", "+"},
			{"&#61;", "="},
			{"&#39;", "'"},
			{"&#34;", "\""},
			{"&quot;", "\""},
	};

	private StringUtils() {
	}

	public static boolean isBlank(String value) {
		// trim() removes all characters up to ' ', so strings of control characters count as
		// blank.
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNotBlank(String value) {
		return !isBlank(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Returns defaultValue when value is null.
	 */
	public static String nvl(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static String toStringOrNull(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Text after the last occurrence of separator, or "" when not found. Null for a null value.
	 */
	public static String substringAfterLast(String value, String separator) {
		// Follows commons-lang: an empty or null separator gives "".
		return org.apache.commons.lang.StringUtils.substringAfterLast(value, separator);
	}

	/**
	 * "backgroundColor" gives "Background color".
	 */
	public static String camelCaseToString(String value) {
		if (isBlank(value)) {
			return value;
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (i == 0) {
				result.append(Character.toUpperCase(c));
			} else if (Character.isUpperCase(c)) {
				char previous = value.charAt(i - 1);
				boolean nextIsLower = i + 1 < value.length() && Character.isLowerCase(value.charAt(i + 1));
				// A new word starts on an upper case letter after a lower case one or a digit, or at the end of an acronym
				if (previous != ' ' && (!Character.isUpperCase(previous) || nextIsLower)) {
					result.append(' ');
				}
				result.append(Character.toLowerCase(c));
			} else if (c == '_' || c == '-') {
				result.append(' ');
			} else {
				result.append(c);
			}
		}
		// Collapses the double spaces left where "_" or "-" meets a word break.
		return result.toString().replaceAll("\\s+", " ").trim();
	}

	/**
	 * "Background color" gives "backgroundColor".
	 */
	public static String toVariableName(String value) {
		if (isBlank(value)) {
			return value;
		}
		// Only first letters change, so "HTML text" gives "hTMLText".
		String[] words = value.trim().split("[\\s_\\-]+");
		StringBuilder result = new StringBuilder();
		for (String word : words) {
			if (word.isEmpty()) {
				continue;
			}
			if (result.length() == 0) {
				result.append(Character.toLowerCase(word.charAt(0))).append(word.substring(1));
			} else {
				result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return result.toString();
	}

	/**
	 * Turns back the white listed HTML entities produced by an HTML sanitizer. "&lt;" and "&gt;" are kept.
	 */
	public static String unescapeHTMLCharactersWhiteList(String value) {
		if (value == null) {
			return null;
		}
		String result = value;
		for (String[] entity : HTML_WHITE_LIST) {
			// Both "&#34;" and "&quot;" become a double quote.
			result = result.replace(entity[0], entity[1]);
		}
		// Last, so that "&amp;lt;" becomes "&lt;" and not "<"
		return result.replace("&amp;", "&");
	}
}
