package pt.bratevex.dif.presentation.ajax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sf.ezmorph.bean.MorphDynaBean;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonBeanProcessor;
import net.sf.json.processors.JsonBeanProcessorMatcher;
import net.sf.json.util.PropertyFilter;

import org.hibernate.Session;
import org.hibernate.collection.PersistentSet;
import org.hibernate.proxy.HibernateProxy;

import pt.bratevex.dif.controller.http.HibernateProxyJSONBeanProcessor;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.annotations.ConfigIgnore;

public abstract class AbstractJSONResponseCommon implements IJSONRawResponse {

    protected String ajaxEventID = null;
    
    /**
     * Fields allowed to ajax changes validation.
     */
    protected List<String> fieldToAllowChanges = new ArrayList<String>();
    
    /**
     * Fields with changes blocked.
     */
    protected List<String> fieldsToBlockChanges = new ArrayList<String>();
    
    protected List<String> fieldsToIgnoreValidation = new ArrayList<String>();
    
    private Map<Class<?>, Map<String,String>> fieldAliasesToAdd = new HashMap<Class<?>, Map<String,String>>();
    
    private Map<Class<?>, Map<String,String>> fieldsToAdd = new HashMap<Class<?>, Map<String,String>>(); 

    private Map<Class<?>, List<String>> fieldsToExclude = new HashMap<Class<?>, List<String>>();
    
    private Map<String, String> jsonBodyCache = null;
    
    private Map<String, String> jsonBodyRawCache = null;
    
    
    // Read-only properties
    private List<String> rejectedFieldsFromAuthorizationValidation = null;
    
    /**
     * Add additional fields to the generated JSONObject. These fields won't be
     * matched against a bean and its values will be included as is in the 
     * outputted JSON.
     * 
     * @param objectClass
     * @param fieldPairs A map of field names and values, separated by periods 
     * and commas. The values included as strings must be between single quotes.
     */
    public void addClassAdditionalAttributes(Class<?> objectClass, String fieldPairs) {
        
        // Each call replaces any earlier attributes for this class rather than merging with them.
        this.fieldsToAdd.put(objectClass, CollectionUtils.keyValueStringToMap(fieldPairs));
    }
    
    /**
     * Add additional fields to the generated JSONObject. These fields won't be
     * matched against a bean and its values will be included as is in the 
     * outputted JSON.
     * 
     * @param objectClass
     * @param fieldPairs A list of field names and values, separated by periods.
     */
    public void addClassAdditionalAttributes(Class<?> objectClass, String... fieldPairs) {
    
        this.fieldsToAdd.put(objectClass, CollectionUtils.toMap(fieldPairs));
    }
    
    /**
     * Add new aliases to existing class fields.
     * 
     * @param objectClass
     * @param fieldPairs A map of existing field names and their new aliases, separated by periods.
     */
    public void addClassAttributeAliases(Class<?> objectClass, String fieldPairs) {
    
        // Each call replaces any earlier aliases for this class, and the class's attribute
        // processor may be replaced at serialization time.
        this.fieldAliasesToAdd.put(objectClass, CollectionUtils.keyValueStringToMap(fieldPairs));
    }
    
    /**
     * Add new aliases to existing class fields.
     * 
     * @param objectClass
     * @param fieldPairs A list of existing field names and their new aliases, separated by periods.
     */
    public void addClassAttributeAliases(Class<?> objectClass, String... fieldPairs) {
    
        this.fieldAliasesToAdd.put(objectClass, CollectionUtils.toMap(fieldPairs));
    }
    
    /**
     * Add the list of bean properties to exclude from the return JSON object.
     * 
     * @param objectClass
     * @param propertyList A list of properties to exclude. Supports nested properties
     * using dots.
     */
    public void addClassExclusions(Class<?> objectClass, List<String> propertyList) {
        
        this.fieldsToExclude.put(objectClass, propertyList);
    }
    
    /**
     * Add the list of bean properties to exclude from the return JSON object.
     * 
     * @param objectClass
     * @param propertyList A list of properties to exclude. Supports nested properties
     * using dots.
     */
    public void addClassExclusions(Class<?> objectClass, String... propertyList) {
        
        // When the list is empty or null, any existing exclusions for the class are kept
        // unchanged.
        if (propertyList != null && propertyList.length > 0) {
            this.fieldsToExclude.put(objectClass, Arrays.asList(propertyList));
        }
    }
    
    protected void addFieldToIgnoreValidation(String fieldName){
        
        this.fieldsToIgnoreValidation.add(fieldName);
    }
    
    /**
     * Permit editing of the given fields.
     * @param fieldNames - Comma separated values
     */
    public void allowChangesToFields(String fieldNames) {
        
        // Names are not trimmed, so "a, b" stores " b" with a leading space, which never matches a
        // parsed field name.
        fieldToAllowChanges.addAll(Arrays.asList(fieldNames.split(",")));
    }
    public void allowChangesToFields(List<String> fieldNames) {
        
        fieldToAllowChanges.addAll(fieldNames);
    }
    
    /**
     * 
     * @param fieldNames - Comma separated values
     */
    public void blockChangesToFields(String fieldNames){
        
        // Names are not trimmed here either, so spaces after the commas stop those names from
        // matching.
        fieldsToBlockChanges.addAll(Arrays.asList(fieldNames.split(",")));
    }
    
    public void blockChangesToFields(String... fieldNames) {
        
        fieldsToBlockChanges.addAll(Arrays.asList(fieldNames));
    }
    
    @Override
    public Map<String, String> getBeanAttributesFromJSONRawRequestBody(IDIFContext context) {
        
        return getBeanAttributesFromJSONRawRequestBody(context, new ArrayList<String>());
    }
    
    @SuppressWarnings(value = { "boxing" })
    protected Map<String, String> getBeanAttributesFromJSONRawRequestBody(IDIFContext context, List<String> declaredFields) {
        
        return getBeanAttributesFromJSONRequestBody(context, declaredFields, true);
    }
    
    @Override
    public Map<String, String> getBeanAttributesFromJSONRequestBody(IDIFContext context) {
        
        return getBeanAttributesFromJSONRequestBody(context, new ArrayList<String>());
    }
    
    public Map<String, String> getBeanAttributesFromJSONRequestBody(IDIFContext context, List<String> declaredFields) {
        
        return getBeanAttributesFromJSONRequestBody(context, declaredFields, false);
    }
    
    @SuppressWarnings(value = { "boxing" })
    protected Map<String, String> getBeanAttributesFromJSONRequestBody(IDIFContext context, List<String> declaredFields, boolean rawValues) {

        // Each mode has its own cache, so after the first call the same map is returned and the
        // request is not parsed again. Declared fields are only honoured on that first call.
        Map<String, String> tempCache = rawValues ? jsonBodyRawCache : jsonBodyCache;
        
        if (tempCache == null) {
            
            tempCache = new HashMap<String, String>();
         
            Object jsonAttribute = rawValues ? context.getRequest().getParameterRawValue("json") : context.getRequest().getParameter("json");
            
            if (jsonAttribute != null) {
                
                try {
                    // A body that is not valid JSON is printed and then swallowed, which leaves an
                    // empty map that is still cached.
                    JSONObject jsonObject = JSONObject.fromObject(jsonAttribute.toString());
                    
                    // A body wrapped as {"result": {...}} is unwrapped, so its inner object
                    // supplies the attributes.
                    if (jsonObject.has("result")) {
                        jsonObject = jsonObject.getJSONObject("result");
                    }
                    if (jsonObject != null) {
                        int totalAttributes = jsonObject.size();
                        JSONArray arrayNames = jsonObject.names();
                        // This is reset only when a body is parsed, so it reflects the most recent
                        // parse in either mode.
                        rejectedFieldsFromAuthorizationValidation = new ArrayList<String>();
                        
                        MorphDynaBean bean = (MorphDynaBean) JSONObject.toBean(jsonObject);
                        
                        for (int i = 0; i < totalAttributes; i++) {
                            String parsedName;
                            
                            // Names not declared have underscores turned into dots, so
                            // "address_city" becomes the nested path "address.city". Declared
                            // names are kept as sent.
                            if (declaredFields.contains(arrayNames.getString(i))){
                                parsedName = arrayNames.getString(i);
                            } else {
                                parsedName = arrayNames.getString(i).replaceAll("_", ".");
                            }
                            
                            // An empty allow list allows every field, and "id" is always allowed.
                            // A block entry still overrides both of these.
                            boolean allow = this.fieldsToIgnoreValidation.contains(parsedName)
                                    || (this.fieldToAllowChanges.isEmpty() || 
                                            this.fieldToAllowChanges.contains(parsedName)) || 
                                                "id".equals(parsedName);
                            
                            boolean block = !this.fieldsToBlockChanges.isEmpty() && this.fieldsToBlockChanges.contains(parsedName);
                            
                            if (allow && !block){
                                // The JSON null check uses the original key, while the stored
                                // value is read from the request parameter with that same key
                                // rather than from the JSON body.
                                if(bean.get(arrayNames.getString(i)) == null) {
                                    tempCache.put(parsedName, null);
                                } else {
                                    tempCache.put(parsedName, StringUtils.toStringOrNull((rawValues ? context.getRequest().getParameterRawValue(arrayNames.getString(i)) : context.getRequest().getParameter(arrayNames.getString(i)))));
                                }
                            }else{
                                rejectedFieldsFromAuthorizationValidation.add(parsedName);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Even an empty map is stored here, so a missing or bad "json" parameter is never retried
        // for this object.
        if (rawValues) {
            this.jsonBodyRawCache = tempCache;
        } else {
            this.jsonBodyCache = tempCache;
        }
        
        return tempCache;
    }

    public Map<Class<?>, List<String>> getFieldsToExclude() {
        return this.fieldsToExclude;
    }
    
    protected JsonConfig getJsonConfigForCurrentBean() {

        return getJsonConfigForCurrentBean(null);
    }
    
    /**
     * The class passed in has no custom processor registered, which stops JsonBeanCustomProcessor
     * from calling itself again while it serializes that same class.
     */
    protected JsonConfig getJsonConfigForCurrentBean(Class<?> clazzToExclude) {

        String[] attributes = new String[0];
        JsonConfig jsonConfig = new JsonConfig();

        jsonConfig.addIgnoreFieldAnnotation(ConfigIgnore.class);
        // Any HibernateProxy subclass is routed to the single processor registered for
        // HibernateProxy, because exact class matching would miss the generated proxy classes.
        jsonConfig.setJsonBeanProcessorMatcher(new JsonBeanProcessorMatcher() {
            
            @SuppressWarnings("unchecked")
            public Object getMatch(Class target, Set set) {
                
                if(HibernateProxy.class.isAssignableFrom(target))
                    return HibernateProxy.class;
                else
                    return DEFAULT.getMatch(target, set);
            }
        });
        
        jsonConfig.registerJsonBeanProcessor(HibernateProxy.class, new HibernateProxyJSONBeanProcessor());
        
        // Attributes and aliases for one class both register a bean processor under the same key,
        // so the alias processor registered later can replace the attribute one.
        for (Entry<Class<?>, Map<String, String>> addFieldConfig : fieldsToAdd.entrySet()) {
            
            if (clazzToExclude != addFieldConfig.getKey()) {
                jsonConfig.registerJsonBeanProcessor(addFieldConfig.getKey(), new JsonBeanCustomProcessor(this, addFieldConfig.getValue(), false));
            }
        }
        
        for (Entry<Class<?>, Map<String, String>> addFieldConfig : fieldAliasesToAdd.entrySet()) {
            
            if (clazzToExclude != addFieldConfig.getKey()) {
                jsonConfig.registerJsonBeanProcessor(addFieldConfig.getKey(), new JsonBeanCustomProcessor(this, addFieldConfig.getValue(), true));
            }
        }
        
        for (Entry<Class<?>, List<String>> entry : fieldsToExclude.entrySet()) {
            
            // When exclusions are registered with a null list, the toArray call fails here.
            jsonConfig.registerPropertyExclusions(entry.getKey(), entry.getValue().toArray(attributes));
        }
        
        // Sessions, data sets and Hibernate sets that were never loaded are left out, so
        // serializing does not walk into them or load them lazily.
        jsonConfig.setJsonPropertyFilter(new PropertyFilter() {
            
            public boolean apply(Object obj, String name, Object value) {
                
                if (value != null && 
                        (Session.class.isAssignableFrom(value.getClass()) ||
                         IDataSet.class.isAssignableFrom(value.getClass()))) {
                    
                    return true;
                } else if (value != null && PersistentSet.class.isAssignableFrom(value.getClass()) && 
                                !((PersistentSet) value).wasInitialized()) {
                    
                    return true;
                } else {
                    
                    return false;
                }
            }
        });

        return jsonConfig;
    }
    
    /**
     * The result is null until a request body containing a JSON object has been parsed.
     */
    protected List<String> getRejectedFieldsFromAuthorizationValidation() {
        return rejectedFieldsFromAuthorizationValidation;
    }
    
    protected boolean hasSecurityRejectedFieldsInRequest(){
        
        return this.rejectedFieldsFromAuthorizationValidation != null && !this.rejectedFieldsFromAuthorizationValidation.isEmpty();
    }
    
    public void setAjaxEventID(String ajaxEventID) {
        
        this.ajaxEventID = ajaxEventID;
    }

    /**
     * This processor serializes the bean normally and then adds fixed values, or copies the values
     * of other properties under alias names.
     */
    private class JsonBeanCustomProcessor implements JsonBeanProcessor {
        
        private final boolean parseValueAsFieldName;
        protected AbstractJSONResponseCommon jsonResponseBean;
        private Map<String, String> customFieldDefs;
        
        public JsonBeanCustomProcessor(AbstractJSONResponseCommon jsonResponseBean, Map<String, String> customFieldDefs,
                boolean parseValueAsFieldName) {
            
            this.jsonResponseBean = jsonResponseBean;
            this.customFieldDefs = customFieldDefs;
            this.parseValueAsFieldName = parseValueAsFieldName;
        }
        
        @SuppressWarnings("unchecked")
        public JSONObject processBean(Object bean, JsonConfig config) {

            // The bean is serialized again with its own class's processor turned off, and the
            // first element of the array that comes back is taken as its object. json-lib still
            // holds the bean in its cycle check here, so toJSON's object attempt fails, releases
            // the bean, and falls back to an array that holds the bean's object.
            JSONObject result = ((JSONArray) JSONSerializer.toJSON(bean, jsonResponseBean.getJsonConfigForCurrentBean(bean.getClass()))).getJSONObject(0);
            
            for (Entry<String, String> additionalField : customFieldDefs.entrySet()) {

                // For an alias, the value is a property path read from the bean, so the pair
                // "label" with "name" copies bean.name into "label". Otherwise the value is put in
                // as it stands.
                if (parseValueAsFieldName) {
                    
                    result.put(additionalField.getKey(), BeanInspector.getValue(bean, additionalField.getValue()));
                } else {
                    
                    result.put(additionalField.getKey(), additionalField.getValue());
                }
            }
            
            return result;
        }
    }
    
}
