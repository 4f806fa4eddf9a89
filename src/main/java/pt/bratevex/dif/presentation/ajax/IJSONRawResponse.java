package pt.bratevex.dif.presentation.ajax;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * This interface turns a posted "json" request parameter into a map of property paths to string
 * values, and builds the response map.
 */
public interface IJSONRawResponse {

    /**
     * Convert an HTTP JSON POST request body into a {@link Map} of strings where
     * the keys correspond to the bean property names and the values as the properties
     * values.
     * 
     * This method parses the values as they were sent, i.e. no transformation
     * to Latin characters is made.
     *
     * @param context
     * @return the map of property names and values
     */
    public Map<String, String> getBeanAttributesFromJSONRawRequestBody(IDIFContext context);
    
    /**
     * Convert an HTTP JSON POST request body into a {@link Map} of strings where
     * the keys correspond to the bean property names and the values as the properties
     * values.
     *
     * @param context
     * @return the map of property names and values
     */
    public Map<String, String> getBeanAttributesFromJSONRequestBody(IDIFContext context);
    
    /**
     * The map that is returned is what gets serialized as the JSON reply.
     */
    public Map<String, Object> getResponse(IDIFContext context) throws ConfigurationException;
    
}
