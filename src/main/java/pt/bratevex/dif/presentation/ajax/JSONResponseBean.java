package pt.bratevex.dif.presentation.ajax;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * <p>
 * Returns a basic bean object in response to an AJAX call. It uses the bean annotations to serialize it's contents.
 * </p>
 *
 * @param <T> 
 * 		  the generic type
 */
public class JSONResponseBean<T extends IBeanAttributes> extends AbstractJSONResponseCommon {

	private T bean;

	public JSONResponseBean(T bean) {

		this.bean = bean;
	}

	/**
	 * Gets the bean.
	 *
	 * @return the bean
	 */
	public T getBean() {

		return bean;
	}

	/**
	 * <p>
	 * Returns the bean serialized to JSON under the "result" key.
	 * </p>
	 *
	 * @param context context of request.
	 * @return the response map
	 */
	@Override
	public Map<String, Object> getResponse(IDIFContext context) {

		Map<String, Object> map = new HashMap<String, Object>();
		// A null bean yields an empty map, with no "result" key.
		if (bean != null) {
			map.put("result", JSONObject.fromObject(bean, getJsonConfigForCurrentBean()));
		}
		return map;
	}

}
