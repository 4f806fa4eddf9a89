package pt.bratevex.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting helpers.
 */
public final class DateUtils {

	/**
	 * Formatted in the JVM's default time zone and locale.
	 */
	private static final String SIMPLE_DATE_FORMAT = "dd-MM-yyyy";

	private DateUtils() {
	}

	/**
	 * The date as "dd-MM-yyyy", or null for null.
	 */
	public static String simpleDateToString(Date date) {
		if (date == null) {
			return null;
		}
		// SimpleDateFormat is not thread safe, so a new one is made on each call
		return new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(date);
	}
}
