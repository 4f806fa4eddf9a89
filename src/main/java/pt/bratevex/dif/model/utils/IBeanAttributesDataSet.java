package pt.bratevex.dif.model.utils;

import java.util.List;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * A bean of a data set, with its primary key fields.
 */
public interface IBeanAttributesDataSet extends IBeanAttributes {

	/**
	 * May hold several names when the key is composite.
	 */
	public List<String> getPKFields();

}
