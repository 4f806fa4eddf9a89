/*
 * A HashMap that is itself the JSON response, while request-body parsing goes to a private
 * AbstractJSONResponseCommon subclass with default settings. That inner object caches the parsed
 * body on the first call, so later calls on the same map return the same result.
 */
package pt.bratevex.dif.presentation.ajax;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public class JSONResponseMap extends HashMap<String, Object> implements IJSONRawResponse {

    private class InnerJSONResponseObj extends AbstractJSONResponseCommon {

        @Override
        public Map<String, Object> getResponse(IDIFContext context) {
        
            // Unused, because the outer map answers getResponse itself.
            return null;
        }
        
    }

    private static final long serialVersionUID = 5014116719408237896L;
    
    private InnerJSONResponseObj innerJSONResponseObj;
    
    public JSONResponseMap() {
        
        this.innerJSONResponseObj = new InnerJSONResponseObj();
    }

    @Override
    public Map<String, String> getBeanAttributesFromJSONRawRequestBody(
            IDIFContext context) {
        
        return this.innerJSONResponseObj.getBeanAttributesFromJSONRawRequestBody(context);
    }

    @Override
    public Map<String, String> getBeanAttributesFromJSONRequestBody(
            IDIFContext context) {
        
        return this.innerJSONResponseObj.getBeanAttributesFromJSONRequestBody(context);
    }

    @Override
    public Map<String, Object> getResponse(IDIFContext context) {
        
        // Callers get this map, holding whatever entries were put into it.
        return this;
    }

}
