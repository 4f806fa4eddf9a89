/*
 * Serialises Hibernate proxies for json-lib. An initialized proxy goes through normal bean
 * serialisation with the caller's config. An uninitialized one becomes an object holding only its
 * identifier under the entity's id property name, so the entity is not loaded. The id property
 * name is worked out per entity class from its getPKFields method and cached in a concurrent map
 * for later calls.
 */
package pt.bratevex.dif.controller.http;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonBeanProcessor;

import org.hibernate.proxy.HibernateProxy;

import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;

public class HibernateProxyJSONBeanProcessor implements JsonBeanProcessor {

	/**
	 * Shared by all request threads, so it is a concurrent map. It caches each entity class's id
	 * property name.
	 */
	static Map<Class<?>, String> idPropertyNameForHibernateEntityClasses = new ConcurrentHashMap<Class<?>, String>();

	private static String getIdPropertyNameForHibernateEntityClass(Class<?> clazz) {
		// A blank cached value counts as missing, so a class whose name could not be derived is
		// tried again on every call.
		String idPropertyName = idPropertyNameForHibernateEntityClasses.get(clazz);
		if (StringUtils.isBlank(idPropertyName)) {
			// Not cached yet: derive the id property name from the entity's PK fields
			try {
				Method method = clazz.getMethod("getPKFields");
				if (method != null) {
					// Needs a public no-argument constructor; any reflection failure is printed
					// and the name stays null.
					Object instance = clazz.newInstance();
					List<String> pkFields = (List<String>) method.invoke(instance);
					// One key field gives its own name, so ["code"] gives "code". Several fields
					// give "id", so ["year","code"] gives "id".
					if (pkFields.size() > 1) {
						idPropertyName = "id";
					} else {
						idPropertyName = pkFields.get(0);
					}
					idPropertyNameForHibernateEntityClasses.put(clazz, idPropertyName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return idPropertyName;
	}

	public JSONObject processBean(Object bean, JsonConfig jsonConfig) {

		HibernateProxy proxy = (HibernateProxy) bean;
		if (proxy.getHibernateLazyInitializer().isUninitialized()) {
			// This hibernate proxy was not loaded from the database, we just
			// need its ID value
			String entityIDPropertyName = getIdPropertyNameForHibernateEntityClass(proxy.getHibernateLazyInitializer().getPersistentClass());
			JSONObject result = new JSONObject();
			// With no id property name the result is an empty JSON object.
			if (StringUtils.isNotBlank(entityIDPropertyName)) {
				Serializable identifierValue = proxy.getHibernateLazyInitializer().getIdentifier();
				// A composite identifier is expanded into one entry per key field, plus
				// "idAsString" joined with ":". For example, year=2 and code=X give "2:X".
				if (identifierValue instanceof IBeanAttributesDataSet) {
					try {
						IBeanAttributesDataSet identifierBean = (IBeanAttributesDataSet) identifierValue;
						// The key field list comes from a fresh instance of the bean's runtime
						// class.
						List<String> pkFields = ((IBeanAttributesDataSet) bean.getClass().newInstance()).getPKFields();
						List<String> pkFieldValues = new ArrayList<>();

						JSONObject identifierJSON = new JSONObject();
						for (String fieldName : pkFields) {
							identifierJSON.put(fieldName, identifierBean.getAttribute(fieldName));
							pkFieldValues.add(identifierBean.getAttributeAsString(fieldName));
						}
						identifierJSON.put("idAsString", CollectionUtils.listToSeparatedString(pkFieldValues, ":"));
						result.put(entityIDPropertyName, identifierJSON);
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				} else {
					// A simple identifier is put under the id property name as is.
					result.put(entityIDPropertyName, identifierValue);
				}
			}
			return result;
		} else {
			return JSONObject.fromObject(bean, jsonConfig);
		}
	}
}
