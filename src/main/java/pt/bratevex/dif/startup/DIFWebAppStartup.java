package pt.bratevex.dif.startup;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.config.AbstractConfigurationsImpl;

public class DIFWebAppStartup implements ServletContextListener {
	
	public void contextDestroyed(ServletContextEvent evt) {
		// Nothing to do... Webapp is being undeployed
	};

	public void contextInitialized(ServletContextEvent evt) {
	    
		// Only the first context initialisation records the boot time.
		if (DIFInitializer.bootTime == null) {
			DIFInitializer.bootTime = new Date();
		}
		
		ServletContext context = evt.getServletContext();
		
		String webApplicationWARName = getWARFileName(context);
		
		// Define the configuration prefix to use
		AbstractConfigurationsImpl.setGeneralPrefix(webApplicationWARName);

		boolean initialized = DIFInitializer.initialize(true, true, true);
		
		if (!initialized) {
			DIFLogger.getLogger().error("=====================================================================" + "\n" + 
										"DIF Initialization failed!" + "\n" + 
										"=====================================================================");
			// halt(1) stops the JVM at once, with no shutdown hooks, and gives exit code 1.
			Runtime.getRuntime().halt(1);
		}
	    
	}
	
	private static String getWARFileName(ServletContext context) {
		// Reads the context path through private fields; a null or empty (root context) result
		// yields an empty prefix.
		String warFileName = BeanInspector.getPrivateAttributeValueAsString(context, "context.context.encodedPath");
		if (warFileName == null || warFileName.isEmpty()) {
			warFileName = "";
		} else {
			// Turns "/app" into "app".
			warFileName = warFileName.substring(1);	// Removes the leading '/'
		}
		return warFileName;
	}	
	
}
