/*
 * Holds the Google Analytics tracking settings: tracking id, domain and an on/off flag. The class
 * annotations bind it to the GoogleAnalytics section under configuration id dif2 and place it at a
 * virtual node path in the configuration tree. getInstance reads the object lazily through the
 * IConfigurations implementation registered in the IoC registry and keeps it in a static field, so
 * later calls share one instance. Each getter and setter pair is one setting, and defaults are
 * declared as strings on the getters.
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
@ConfigSectionID("GoogleAnalytics")
@ConfigVirtualPathForNode("dif2/Integrations/Analytics/Google Analytics")
public class GoogleAnalyticsConfiguration {
	
	private static GoogleAnalyticsConfiguration instance = null;   
	
	@ConfigIgnore
	public static GoogleAnalyticsConfiguration getInstance() {
		if (instance == null)
		{
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)
				.readConfiguration(GoogleAnalyticsConfiguration.class);
			}
			catch (Exception ce)
			{
				// Any exception from the lookup or the read is swallowed. The method then returns
				// null, and because the cache stays empty, the next call repeats the read.
				instance = null;
			}
			
		}
		return instance;
	}
	
	private String trackingId;
	
	private String domain;
	
	private Boolean active;

	/**
	 * The field is a Boolean wrapper, so its value is null until it is set, even though the
	 * declared default is false.
	 */
	@ConfigDefault("false")
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * The alias description holds HTML markup, a <br /> tag, as well as plain text.
	 */
	@ConfigDefault("")
	@ConfigAlias(name="Domain",description="One of the first things you should know about when using and configuring Analytics is how the domain of the web property you are tracking is defined as a \"site\" for the purposes of viewing your reports. The default setup of the tracking code is designed to make it easy for you to track traffic to a single domain or subdomain (e.g. a single website URL) that does not share user data with other domains or sub-domains.<br /> For example, if your pet store URL is dogs.example.com and you install the tracking code with its web property ID on those pages, tracking is automatically set up to track user data only for this single URL. In a similar way, if you own the primary domain, such as www.example.com, and you install tracking for all pages on this site, user and referral traffic is recorded separately for www.example.com.")
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@ConfigDefault("")
	@ConfigAlias(name="Tracking Id",description="The tracking ID is a string like 'UA-000000-2'. The first set of numbers (-000000, in the example above) refers to your account number, and the second set of numbers (-2) refers to the specific property number associated with the account")
	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	
	
}
