/*
 * Static helpers that turn maps, beans, lists, strings and booleans into JSON text with json-lib.
 * Two shared JsonConfig objects are built once in the static initializer: one drops null
 * properties and one keeps them. Both skip @JSONIgnore fields, exclude a fixed list of property
 * names, tolerate reference cycles and send Hibernate proxies to HibernateProxyJSONBeanProcessor.
 * Both also format dates and drop sessions, datasets and uninitialized persistent sets.
 * convertJSONStringToMap goes the other way with Jackson.
 */
package pt.bratevex.dif.controller.http;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonBeanProcessorMatcher;
import net.sf.json.processors.JsonValueProcessor;
import net.sf.json.util.CycleDetectionStrategy;
import net.sf.json.util.PropertyFilter;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.hibernate.Session;
import org.hibernate.collection.PersistentSet;
import org.hibernate.proxy.HibernateProxy;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.utils.annotations.JSONIgnore;
import pt.bratevex.utils.common.DateUtils;

public class JSONResponseBuilder {

	private static JsonConfig	jsonConfigNoNulls		= new JsonConfig();

	private static JsonConfig	jsonConfigWithNulls		= new JsonConfig();

	/**
	 * Initialize the JSONResponseBuilder
	 */
	static {
		// These assignments replace the empty configs created by the field initializers.
		jsonConfigNoNulls = initialize(false);
		jsonConfigWithNulls = initialize(true);
	}

	private static JsonConfig initialize(final boolean withNulls) {

		JsonConfig jsonConfig = new JsonConfig();
		jsonConfig.addIgnoreFieldAnnotation(JSONIgnore.class);
		jsonConfig.setExcludes(new String[] { "dataSet", "session", "definitions", "parameterClassField" });
		// LENIENT lets object graphs with back references serialise instead of failing on a cycle.
		jsonConfig.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);
		jsonConfig.setJsonBeanProcessorMatcher(new JsonBeanProcessorMatcher() {

			@SuppressWarnings({ "rawtypes", "unchecked" })
			public Object getMatch(Class target, Set set) {
				// A concrete proxy class is not the HibernateProxy key itself, so any class
				// assignable to it is mapped to that key to reach the registered processor. Every
				// other class uses the default matcher.
				if (HibernateProxy.class.isAssignableFrom(target)) {
					return HibernateProxy.class;
				}
				return JsonBeanProcessorMatcher.DEFAULT.getMatch(target, set);
			}
		});
		jsonConfig.registerJsonBeanProcessor(HibernateProxy.class, new HibernateProxyJSONBeanProcessor());

		jsonConfig.registerJsonValueProcessor(Date.class, new JsonValueProcessor() {

			/*
			 * (non-Javadoc)
			 * @see
			 * net.sf.json.processors.JsonValueProcessor#processArrayValue(java
			 * .lang .Object, net.sf.json.JsonConfig)
			 */
			public Object processArrayValue(Object value, JsonConfig jsonConfig) {

				// A Date inside an array is written as null.
				return null;
			}

			/*
			 * (non-Javadoc)
			 * @see
			 * net.sf.json.processors.JsonValueProcessor#processObjectValue(java
			 * .lang .String, java.lang.Object, net.sf.json.JsonConfig)
			 */
			public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {

				// A Date held as a bean or map property is written through
				// DateUtils.simpleDateToString.
				return DateUtils.simpleDateToString((Date) value);
			}
		});

		jsonConfig.setJsonPropertyFilter(new PropertyFilter() {

			@Override
			public boolean apply(Object obj, String name, Object value) {

				// The string "null" counts as a null value too.
				boolean isNull = value == null || "null".equals(value);

				// Returning true drops the property. Null values are dropped only in the no-nulls
				// config. Sessions, datasets and persistent sets not yet initialized are dropped
				// in both configs, which avoids lazy loading during serialisation.
				return (isNull && !withNulls) || // remove null values if
													// "withNulls == false"
						(value != null
								&& (Session.class.isAssignableFrom(value.getClass()) || // remove
																						// Hibernate's
																						// sessions
																						// in
																						// every
																						// case
								IDataSet.class.isAssignableFrom(value.getClass())
								|| (PersistentSet.class.isAssignableFrom(value.getClass()) && !((PersistentSet) value).wasInitialized())));
			}
		});

		return jsonConfig;
	}

	public static String buildJSONResponse(boolean value) {

		return Boolean.toString(value);
	}

	/**
	 * Builds the JSON of a map or bean, leaving out null values.
	 */
	public static String buildJSONResponse(Object value) {

		// Uses the no-nulls config.
		return buildJSONResponse(value, true);
	}

	public static String buildJSONResponse(Map<String, Object> map, boolean purgeNulls) {

		// purgeNulls true selects jsonConfigNoNulls; false keeps null entries.
		return JSONObject.fromObject(map, purgeNulls ? jsonConfigNoNulls : jsonConfigWithNulls).toString();
	}

	public static String buildJSONResponse(Object value, boolean purgeNulls) {

		return JSONObject.fromObject(value, purgeNulls ? jsonConfigNoNulls : jsonConfigWithNulls).toString();
	}

	public static String buildJSONResponse(String value) {

		// The value is quoted and escaped as a JSON string; a null value gives JSON null.
		return value == null ? "null" : org.json.JSONObject.quote(value);
	}

	/**
	 * A List argument with a boolean binds to this overload instead of the Object one, giving a
	 * JSON array built with the same config choice.
	 */
	public static <T extends List<?>> String buildJSONResponse(T list, boolean purgeNulls) {

		return JSONArray.fromObject(list, purgeNulls ? jsonConfigNoNulls : jsonConfigWithNulls).toString();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> convertJSONStringToMap(String jsonString) throws IOException {
		// A new Jackson mapper is made per call. Malformed input surfaces as IOException, and
		// values are read as strings.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(jsonString,
				new TypeReference<Map<String, String>>() {

				});
	}
}
