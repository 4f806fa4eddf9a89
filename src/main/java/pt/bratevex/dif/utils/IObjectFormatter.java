package pt.bratevex.dif.utils;

import java.util.List;

/**
 * An object that can describe itself through an ObjectFormatter.
 */
public interface IObjectFormatter {

	/**
	 * @param format the output format
	 * @param dumpedObjects the objects being formatted up the call chain, to break cycles. May be null.
	 */
	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects);
}
