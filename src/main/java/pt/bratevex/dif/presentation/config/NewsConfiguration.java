/*
 * Holds the news-area settings of the dif2 configuration, section News, read by the
 * IConfigurations implementation found in the IoC registry. The getters carry default values and
 * display names as annotations. getInstance reads the configuration once and caches the object in
 * a static field, so later calls return the same object.
 */
package pt.bratevex.dif.presentation.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigAlias;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("dif2")
@ConfigSectionID("News")
@ConfigVirtualPathForNode("dif2/News")
public class NewsConfiguration {

	private static NewsConfiguration instance = null;
	
	@ConfigIgnore
	public static NewsConfiguration getInstance() {
		// Any exception from the lookup or the read leaves instance null and returns null, so the
		// next call retries the read. Callers must handle a null result.
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(NewsConfiguration.class);
			} catch (Exception e) {
				instance = null;
			}
		}
		return instance;
	}

	private String		configurationID	= null;
	private Long	maxHeadlines	= null;
	private Long	maxNews			= null;
	private Long	minHeight		= null;
	/**
	 * Unlike the other fields this is a primitive, so it starts false instead of null before the
	 * configuration is read.
	 */
	private boolean	showNews		= false;
	
	
	@ConfigAlias(
			name = "Configuration ID",
			description = "Allows for individual news areas different for each application that share the same DIF database."
		)
	@ConfigDefault(value = "dif")
	public String getConfigurationID() {
		return this.configurationID;
	}
	
	public void setConfigurationID(String configurationID) {
		this.configurationID = configurationID;
	}

	@ConfigDefault(value = "5")
	@ConfigAlias(name = "Número máximo de destaques")
	public Long getMaxHeadlines() {
		return this.maxHeadlines;
	}
	
	public void setMaxHeadlines(Long maxHeadlines) {
		this.maxHeadlines = maxHeadlines;
	}
	
	@ConfigDefault(value = "2")
	@ConfigAlias(name = "Número máximo de notícias")
	public Long getMaxNews() {
		return this.maxNews;
	}
	
	public void setMaxNews(Long maxNews) {
		this.maxNews = maxNews;
	}
	
	@ConfigDefault(value = "200")
	@ConfigAlias(name = "Tamanho em altura da fila de notícias")
	public Long getMinHeight() {
		return this.minHeight;
	}
	
	public void setMinHeight(Long minHeight) {
		this.minHeight = minHeight;
	}
	
	@ConfigDefault(value = "false")
	@ConfigAlias(name = "Mostrar notícias")
	public Boolean isShowNews() {
		return this.showNews;
	}
	
	public void setShowNews(boolean showNews) {
		this.showNews = showNews;
	}
	
}
