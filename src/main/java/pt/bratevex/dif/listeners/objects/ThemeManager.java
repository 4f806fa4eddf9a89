/*
 * Keeps the single active theme and turns theme configurations into ThemeInstance objects. The
 * shared instance is obtained from the IoC registry and cached, so callers of getInstance share
 * the registry's implementation. Configurations arrive as a map or as JSON; either way a new
 * ThemeInstance is built and can be made active, and the LESS output always comes from whichever
 * instance is active at the time.
 */
package pt.bratevex.dif.listeners.objects;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.features.themes.IThemeManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.http.JSONUtils;
import pt.bratevex.utils.common.StringUtils;

public class ThemeManager implements IThemeManager {
    
    private static ThemeManager instance = null;
    /**
     * The first call caches the registry's IThemeManager implementation, cast to this class; later
     * calls return the cached object.
     */
    public static synchronized ThemeManager getInstance() throws IOException {
        if (instance == null) {
        	instance = (ThemeManager) DIFIoCRegistry.getRegistry().getImplementation(IThemeManager.class);
        }
        return instance;
    }
    
    private ThemeInstance activeThemeInstance = null;
     
    private ThemeManager() {
    }
    
    public ThemeInstance getActiveThemeInstance() {
		return activeThemeInstance;
	}
    
    public void setActiveThemeInstance(ThemeInstance activeThemeInstance) {
		this.activeThemeInstance = activeThemeInstance;
	}

    /**
     * Defaults to leaving document ids as they are in the LESS output.
     */
    public String getConfigurationsInLESS() {
    	return getConfigurationsInLESS(false);
    }
    
    @Override
    public String getConfigurationsInLESS(boolean replaceDocumentIDWithImageURL) {
    	// With no active theme the LESS output is an empty string rather than null.
    	if(getActiveThemeInstance() == null)
    		return "";
    	else
    		return getActiveThemeInstance().getConfigurationsInLESS(replaceDocumentIDWithImageURL);
    }
    
	public ThemeInstance getThemeInstance(String configurationsInJSON) throws IOException {
		
		// A LinkedHashMap keeps the JSON key order; values are converted to strings, so non-string
		// JSON values arrive in text form.
		Map<String, String> configMap = new LinkedHashMap<>();
		
		// A null or blank JSON string gives an instance built from an empty map.
		if (StringUtils.isNotBlank(configurationsInJSON)) {
			JSONUtils.jsonToMap(configurationsInJSON).forEach((key, value) -> {
				configMap.put(key, StringUtils.toStringOrNull(value));
			});
		}
		
		return getThemeInstance(configMap);
	}
	
	public ThemeInstance getThemeInstance(Map<String, String> configurations) throws IOException {
		return new ThemeInstance(configurations);
	}
    
	/**
	 * Always builds a new instance, replacing the active one rather than updating it.
	 */
	public void setActiveThemeInstanceFromConfigs(Map<String, String> configurations) throws IOException {
		setActiveThemeInstance(getThemeInstance(configurations));
	}
	
	public void setActiveThemeInstanceFromConfigs(String configurationsInJSON) throws IOException {
		setActiveThemeInstance(getThemeInstance(configurationsInJSON));
	}
    
}
