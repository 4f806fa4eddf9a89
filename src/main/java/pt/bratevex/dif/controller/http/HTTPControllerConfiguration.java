/*
 * Holds the HTTP controller's settings, filled by the registered IConfigurations reader from the
 * "Controller/HTTP" section of the "dif2" configuration. getInstance reads the bean once and keeps
 * it in a static field, so later callers share the same object and see setter changes. Most
 * getters carry a @ConfigDefault value. Only getServerBaseURL transforms what it returns. The
 * error handler in this package uses the error stage ids and static error page, while the other
 * values are plain accessors.
 */
package pt.bratevex.dif.controller.http;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("dif2")
@ConfigSectionID("Controller/HTTP")
@ConfigVirtualPathForNode("dif2/HTTP Controller")
public class HTTPControllerConfiguration {

	/**
	 * Stays null until a read succeeds; no lock guards the check-then-assign.
	 */
	private static HTTPControllerConfiguration	instance;

	private String	badStageStageID;
	private String	changePasswordID;
	private String	charset;
	private Boolean	compatibleBrowserValidation;
	private String	dynamicErrorStageID;

	private String	homeStageID;

	private String	listenerChartName;
	private String	listenerDocName;
	private String	listenerName;
	private String	loginStageID;
	private String	logoutStageID;
	private String	recoveryPasswordID;
	private String	recoveryPasswordURL;
	private Boolean	registrationActive;
	private String	registrationStageID;
	private String	registrationURL;
	private String	searchStageID;
	private String	serverBaseURL;
	private Boolean	showChangeLanguage;

	private Boolean	showChangeUIMode;
	private Boolean	showSiteMap;
	private Boolean	showSubFooter;

	private String	siteMapStageID;

	private String	staticErrorPage;
	private boolean	useAssetListener;

	@ConfigIgnore
	public static HTTPControllerConfiguration getInstance() {
		if (instance == null) {
			// Read failures are swallowed and leave instance null, so this call returns null and
			// the next call tries the read again.
			try {
				instance = DIFIoCRegistry
						.getRegistry()
						.getImplementation(IConfigurations.class)
						.readConfiguration(HTTPControllerConfiguration.class);

			} catch (Exception e) {
				instance = null;
			}
		}
		return instance;
	}

	@ConfigDefault("errorstagebadstageid")
	public String getBadStageStageID() {
		return badStageStageID;
	}

	@ConfigDefault("changepasswordstage")
	public String getChangePasswordID() {
		return changePasswordID;
	}

	/**
	 * Text value of the charset setting; nothing in this class checks that the name is valid.
	 */
	@ConfigDefault("UTF-8")
	public String getCharset() {
		return charset;
	}

	/**
	 * Flags use the Boolean wrapper type, so they can return null when the reader leaves them
	 * unset.
	 */
	@ConfigDefault("true")
	public Boolean getCompatibleBrowserValidation() {
		return compatibleBrowserValidation;
	}

	@ConfigDefault("errorstage")
	public String getDynamicErrorStageID() {
		return dynamicErrorStageID;
	}

	@ConfigDefault("difhomestage")
	public String getHomeStageID() {
		return homeStageID;
	}

	@ConfigDefault("chart")
	public String getListenerChartName() {
		return listenerChartName;
	}

	@ConfigDefault("doc")
	public String getListenerDocName() {
		return listenerDocName;
	}


	@ConfigDefault("page")
	public String getListenerName() {
		return listenerName;
	}

	@ConfigDefault("loginstage")
	public String getLoginStageID() {
		return loginStageID;
	}

	@ConfigDefault("logoutstage")
	public String getLogoutStageID() {
		return logoutStageID;
	}

	@ConfigDefault("passwordrecoverystage")
	public String getRecoveryPasswordID() {
		return recoveryPasswordID;
	}

	public String getRecoveryPasswordURL() {
		return recoveryPasswordURL;
	}

	@ConfigDefault("true")
	public Boolean getRegistrationActive() {
		return registrationActive;
	}

	@ConfigDefault("RegistrationDisclaimer")
	public String getRegistrationStageID() {
		return registrationStageID;
	}

	public String getRegistrationURL() {
		return registrationURL;
	}

	@ConfigDefault("searchstage")
	public String getSearchStageID() {
		return searchStageID;
	}

	public String getServerBaseURL() {
		// Each backslash becomes a forward slash, so a stored value of srv\app\ is returned as
		// srv/app/. Null and empty values are returned unchanged.
		if (serverBaseURL != null && !"".equals(serverBaseURL)) {
			return serverBaseURL.replaceAll("\\\\", "/");
		} else {
			return serverBaseURL;
		}
	}

	@ConfigDefault("true")
	public Boolean getShowChangeLanguage() {
		return showChangeLanguage;
	}

	@ConfigDefault("true")
	public Boolean getShowChangeUIMode() {
		return showChangeUIMode;
	}

	@ConfigDefault("false")
	public Boolean getShowSiteMap() {
		return showSiteMap;
	}

	@ConfigDefault("false")
	public Boolean getShowSubFooter() {
		return showSubFooter;
	}

	@ConfigDefault("sitemap")
	public String getSiteMapStageID() {
		return siteMapStageID;
	}

	@ConfigDefault("internal/staticErrorPage.jsp")
	public String getStaticErrorPage() {
		return staticErrorPage;
	}

	@ConfigDefault("true")
	public boolean getUseAssetListener() {
		return useAssetListener;
	}

	/**
	 * The stored value is returned unchanged by its getter; only the server base URL is
	 * normalised, and that happens on read.
	 */
	public void setBadStageStageID(String badStageStageID) {
		this.badStageStageID = badStageStageID;
	}

	public void setChangePasswordID(String changePasswordID) {
		this.changePasswordID = changePasswordID;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setCompatibleBrowserValidation(
			Boolean compatibleBrowserValidation) {
		this.compatibleBrowserValidation = compatibleBrowserValidation;
	}

	public void setDynamicErrorStageID(String dynamicErrorStageID) {
		this.dynamicErrorStageID = dynamicErrorStageID;
	}

	public void setHomeStageID(String homeStageID) {
		this.homeStageID = homeStageID;
	}

	public void setListenerChartName(String listenerChartName) {
		this.listenerChartName = listenerChartName;
	}

	public void setListenerDocName(String listenerDocName) {
		this.listenerDocName = listenerDocName;
	}

	public void setListenerName(String listenerName) {
		this.listenerName = listenerName;
	}

	public void setLoginStageID(String loginStageID) {
		this.loginStageID = loginStageID;
	}

	public void setLogoutStageID(String logoutStageID) {
		this.logoutStageID = logoutStageID;
	}

	public void setRecoveryPasswordID(String recoveryPasswordID) {
		this.recoveryPasswordID = recoveryPasswordID;
	}

	public void setRecoveryPasswordURL(String recoveryPasswordURL) {
		this.recoveryPasswordURL = recoveryPasswordURL;
	}

	public void setRegistrationActive(Boolean registrationActive) {
		this.registrationActive = registrationActive;
	}

	public void setRegistrationStageID(String registrationStageID) {
		this.registrationStageID = registrationStageID;
	}

	public void setRegistrationURL(String registrationURL) {
		this.registrationURL = registrationURL;
	}

	public void setSearchStageID(String searchStageID) {
		this.searchStageID = searchStageID;
	}

	/**
	 * Stored as given; backslash replacement happens in getServerBaseURL on each read.
	 */
	public void setServerBaseURL(String serverBaseURL) {
		this.serverBaseURL = serverBaseURL;
	}

	public void setShowChangeLanguage(Boolean showChangeLanguage) {
		this.showChangeLanguage = showChangeLanguage;
	}

	public void setShowChangeUIMode(Boolean showChangeUIMode) {
		this.showChangeUIMode = showChangeUIMode;
	}

	public void setShowSiteMap(Boolean showSiteMap) {
		this.showSiteMap = showSiteMap;
	}

	public void setShowSubFooter(Boolean showSubFooter) {
		this.showSubFooter = showSubFooter;
	}

	public void setSiteMapStageID(String siteMapStageID) {
		this.siteMapStageID = siteMapStageID;
	}

	public void setStaticErrorPage(String staticErrorPage) {
		this.staticErrorPage = staticErrorPage;
	}

	public void setUseAssetListener(boolean useAssetListener) {
		this.useAssetListener = useAssetListener;
	}
}
