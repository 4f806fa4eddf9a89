/*
 * Holds settings for custom analytics markup: metatags, JavaScript for the page head, HTML for the
 * body, and an on/off flag. The class annotations bind it to the CustomAnalytics section under
 * configuration id dif2 and place it at a virtual node path. Each getter and setter pair maps to
 * one setting. Callers reach it through getInstance, which reads the object once from the
 * IConfigurations implementation in the IoC registry and caches it in a static field.
 */
package pt.bratevex.dif.utils.Analytics;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigAlias;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("dif2")
@ConfigSectionID("CustomAnalytics")
@ConfigVirtualPathForNode("dif2/Integrations/Analytics/Custom Analytics")
public class CustomAnalyticsConfiguration {
	
	private static CustomAnalyticsConfiguration instance = null;   
	
	@ConfigIgnore
	public static CustomAnalyticsConfiguration getInstance() {
		if (instance == null)
		{
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)
				.readConfiguration(CustomAnalyticsConfiguration.class);
			}
			catch (Exception ce)
			{
				// A failed read leaves the cache empty, so this call returns null and the next
				// call tries the read again.
				instance = null;
			}
			
		}
		return instance;
	}
	
	private String metatags;
	private String javascriptOnHead;
	private String htmlOnBody;
	private Boolean active;
	
	@ConfigDefault("false")
	public Boolean getActive() {
		return active;
	}



	public void setActive(Boolean active) {
		this.active = active;
	}



	@ConfigAlias(name="HTML On Body",description="You can include here code that can be included in the body.")
	@ConfigDefault("")
	public String getHtmlOnBody() {
		return htmlOnBody;
	}



	public void setHtmlOnBody(String htmlOnBody) {
		this.htmlOnBody = htmlOnBody;
	}



	@ConfigAlias(name="Javascript On HEad",description="You can include here javascript code that will become included inside.")
	@ConfigDefault("")
	public String getJavascriptOnHead() {
		return javascriptOnHead;
	}



	public void setJavascriptOnHead(String javascriptOnHead) {
		this.javascriptOnHead = javascriptOnHead;
	}



	@ConfigAlias(name="Matatags",description="You can include here metatags code that can be included on top of document.")
	public String getMetatags() {
		return metatags;
	}


	public void setMetatags(String metatags) {
		this.metatags = metatags;
	}



	
	
}
