/*
 * Holds the presentation-layer settings of the dif2 configuration, section Presentation, as
 * getter/setter pairs filled by the IConfigurations implementation in the IoC registry.
 * Annotations on the getters carry defaults, display names, descriptions and an allowed-value
 * list, and two template paths also carry a CustomTemplate label. getInstance reads the
 * configuration once and caches the object in a static field. After that, this class never reads
 * it again.
 */
package pt.bratevex.dif.presentation.config;

import pt.bratevex.dif.dem.annotations.CustomTemplate;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigAlias;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigPrivate;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif2")
@ConfigSectionID(value = "Presentation")
public class PresentationConfiguration {
	
	/**
	 * Stays null after a failed read, so the next getInstance call tries again.
	 */
	private static PresentationConfiguration instance = null;
	
	@ConfigIgnore
	public static PresentationConfiguration getInstance() {
		// Any exception from the registry lookup or the read is swallowed and becomes a null
		// return, so callers must check for null. After the first success the cached object is
		// returned without rereading.
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(PresentationConfiguration.class);
			} catch (Exception e) {
				instance = null;
			}
		}
		return instance;
	}

	/**
	 * Wrapper types keep each field null until the configuration read sets it. A caller that
	 * unboxes an unset Integer or Boolean would get a NullPointerException.
	 */
	private Integer				ajaxRequestsTimeout;
	private Integer				ajaxRequestsTimeoutForSlowRequests;
	private String 				allowConfigurableForms;
	private Boolean				collapsibleAreas;
	private String 				endShowPublicityDate;
	private Boolean				formClientSideValidationDefault;
	/**
	 * Unlike the other fields, these two have package access instead of private, so classes in
	 * this package can read or write them without the getters.
	 */
	String						httpCSSTemplate;
	String						httpCSSTemplateTheme;
	private String				httpCSSPrintTemplate;
	private Boolean		 		ignoreBrowserDefaultLanguage;
	private String 				initialShowPublicityDate;
	private Boolean 			legacyComboBoxComponent;
	private Integer 			maxDocumentSize;
	private Boolean 			pageAnimations;
	private String 				publicityContentLocation;
	private String 				relativeYearReference;
	private Boolean 			responsiveUI;
	private Boolean 			saveComponentsState;
	private Long 				saveComponentsStateTimeout;
	private Boolean 			showWelcomeMessage;
	private String 				siteKeywords;
	private String 				templatePasswordRecoveryPolicy;
	private String              templateSubFooterText;
	private Long 				themeID;
	
	
	@ConfigAlias(name = "Time out for AJAX requests", 
		description = "Given in milliseconds")
	@ConfigDefault(value = "30000")
	public Integer getAjaxRequestsTimeout() {
		return this.ajaxRequestsTimeout;
	}
	
	public void setAjaxRequestsTimeout(Integer ajaxRequestsTimeout) {
		this.ajaxRequestsTimeout = ajaxRequestsTimeout;
	}
	
	@ConfigAlias(name = "Time out for AJAX requests for slow requests", 
			description = "Given in milliseconds")
		@ConfigDefault(value = "120000")
	public Integer getAjaxRequestsTimeoutForSlowRequests() {
		return this.ajaxRequestsTimeoutForSlowRequests;
	}
		
	public void setAjaxRequestsTimeoutForSlowRequests(Integer ajaxRequestsTimeoutForSlowRequests) {
		this.ajaxRequestsTimeoutForSlowRequests = ajaxRequestsTimeoutForSlowRequests;
	}
	
	
	/**
	 * The setting is stored as a one-letter code. The value list maps Y, N and D to their labels,
	 * and D is the default.
	 */
	@ConfigDefault(value = "D")
	@ConfigLOVValues("Y=Allow,N=Don't allow,D=Allow if DIF DB repository available")
	public String getAllowConfigurableForms() {
		return allowConfigurableForms;
	}

	public void setAllowConfigurableForms(String allowConfigurableForms) {
		this.allowConfigurableForms = allowConfigurableForms;
	}

	@ConfigDefault(value = "true")
	public Boolean getCollapsibleAreas() {
		return this.collapsibleAreas;
	}
	
	public void setCollapsibleAreas(Boolean collapsibleAreas) {
		this.collapsibleAreas = collapsibleAreas;
	}
	
	/**
	 * Both publicity dates are plain strings with empty defaults. Nothing in this class parses
	 * them or checks their format.
	 */
	@ConfigDefault(value = "")
	public String getEndShowPublicityDate() {
		return endShowPublicityDate;
	}

	public void setEndShowPublicityDate(String endShowPublicityDate) {
		this.endShowPublicityDate = endShowPublicityDate;
	}
	
	@ConfigDefault (value = "true")
	public Boolean getFormClientSideValidationDefault() {
		return this.formClientSideValidationDefault;
	}
	
	public void setFormClientSideValidationDefault(Boolean formClientSideValidationDefault) {
		this.formClientSideValidationDefault = formClientSideValidationDefault;
	}
	
	@ConfigDefault (value = "css/css_print.css")
	public String getHttpCSSPrintTemplate() {
		return this.httpCSSPrintTemplate;
	}
	
	public void setHttpCSSPrintTemplate(String httpCSSPrintTemplate) {
		this.httpCSSPrintTemplate = httpCSSPrintTemplate;
	}
	
	/**
	 * The default points at a .less source, while the print template defaults to a .css file.
	 */
	@ConfigDefault(value = "css/css_diftemplate.less")
	public String getHttpCSSTemplate() {
		return httpCSSTemplate;
	}

	public void setHttpCSSTemplate(String httpCSSTemplate) {
		this.httpCSSTemplate = httpCSSTemplate;
	}

	/**
	 * Unlike getHttpCSSTemplate, this getter has no ConfigDefault annotation.
	 */
	public String getHttpCSSTemplateTheme() {
		return httpCSSTemplateTheme;
	}

	public void setHttpCSSTemplateTheme(String httpCSSTemplateTheme) {
		this.httpCSSTemplateTheme = httpCSSTemplateTheme;
	}
	
	@ConfigDefault(value = "false")
	public Boolean getIgnoreBrowserDefaultLanguage() {
		return ignoreBrowserDefaultLanguage;
	}

	public void setIgnoreBrowserDefaultLanguage(Boolean ignoreBrowserDefaultLanguage) {
		this.ignoreBrowserDefaultLanguage = ignoreBrowserDefaultLanguage;
	}
	
	@ConfigDefault(value = "")
	public String getInitialShowPublicityDate() {
		return initialShowPublicityDate;
	}

	public void setInitialShowPublicityDate(String initialShowPublicityDate) {
		this.initialShowPublicityDate = initialShowPublicityDate;
	}
	
	@ConfigDefault(value = "false")
	public Boolean getLegacyComboBoxComponent() {
		return legacyComboBoxComponent;
	}

	public void setLegacyComboBoxComponent(Boolean legacyComboBoxComponent) {
		this.legacyComboBoxComponent = legacyComboBoxComponent;
	}
	
	/**
	 * The default of 1024 is held as an Integer, whereas saveComponentsStateTimeout and themeID
	 * use Long.
	 */
	@ConfigDefault(value = "1024")
	public Integer getMaxDocumentSize() {
		return maxDocumentSize;
	}

	public void setMaxDocumentSize(Integer maxDocumentSize) {
		this.maxDocumentSize = maxDocumentSize;
	}
	
	@ConfigAlias(name="Page animations",
		description = "Should the page rebder it's content with animations")
	@ConfigDefault(value = "true")
	public Boolean getPageAnimations() {
		return pageAnimations;
	}

	public void setPageAnimations(Boolean pageAnimations) {
		this.pageAnimations = pageAnimations;
	}
	
	@ConfigDefault(value = "")
	public String getPublicityContentLocation() {
		return publicityContentLocation;
	}

	public void setPublicityContentLocation(String publicityContentLocation) {
		this.publicityContentLocation = publicityContentLocation;
	}
	
	/**
	 * A numeric default, "50", is held as a String, so any caller that needs a number must parse
	 * it.
	 */
	@ConfigDefault(value = "50")
	public String getRelativeYearReference() {
		return relativeYearReference;
	}

	public void setRelativeYearReference(String relativeYearReference) {
		this.relativeYearReference = relativeYearReference;
	}
	
	/**
	 * Defaults to true, so the responsive mode is on unless the configuration turns it off.
	 */
	@ConfigDefault(value = "true")
	@ConfigAlias(name = "Responsive UI Mode", description = "if activated will allow the responsive UI mode to be activated when the screen size is small (bellow 2000px wide).<br/>Mainly directed at mobile devices but will also help low resolution monitor interfaces")
	public Boolean getResponsiveUI() {
		return responsiveUI;
	}

	public void setResponsiveUI(Boolean responsiveUI) {
		this.responsiveUI = responsiveUI;
	}
	
	@ConfigDefault(value = "true")
	public Boolean getSaveComponentsState() {
		return saveComponentsState;
	}

	public void setSaveComponentsState(Boolean saveComponentsState) {
		this.saveComponentsState = saveComponentsState;
	}
	
	/**
	 * The default of 30 is kept separately from the saveComponentsState flag, and nothing in this
	 * class links the two values.
	 */
	@ConfigDefault(value = "30")
	public Long getSaveComponentsStateTimeout() {
		return saveComponentsStateTimeout;
	}

	public void setSaveComponentsStateTimeout(Long saveComponentsStateTimeout) {
		this.saveComponentsStateTimeout = saveComponentsStateTimeout;
	}
	
	@ConfigDefault(value = "true")
	@ConfigAlias(name = "Show welcome message", description = "When true, displays 'hi' before the username, in the upper right corner")
	public Boolean getShowWelcomeMessage() {
		return showWelcomeMessage;
	}

	public void setShowWelcomeMessage(Boolean showWelcomeMessage) {
		this.showWelcomeMessage = showWelcomeMessage;
	}
	
	/**
	 * This getter has no annotations, so no default, alias or description is declared for the site
	 * keywords.
	 */
	public String getSiteKeywords() {
		return siteKeywords;
	}

	public void setSiteKeywords(String siteKeywords) {
		this.siteKeywords = siteKeywords;
	}
	
	
	/**
	 * Each of the two template getters pairs a default relative HTML path with a CustomTemplate
	 * label. Changing the default changes which file is used when no value is stored.
	 */
	@ConfigDefault(value = "templates/passwordrecovery.html")
	@CustomTemplate(value = "DIF | Password recovery")
	public String getTemplatePasswordRecoveryPolicy() {
		return templatePasswordRecoveryPolicy;
	}

	public void setTemplatePasswordRecoveryPolicy(String templatePasswordRecoveryPolicy) {
		this.templatePasswordRecoveryPolicy = templatePasswordRecoveryPolicy;
	}
	
	@ConfigDefault(value = "templates/subfooter.html")
	@CustomTemplate(value = "DIF | SubFooter text")
	public String getTemplateSubFooterText() {
		return this.templateSubFooterText;
	}
	
	public void setTemplateSubFooterText(String templateSubFooterText) {
		this.templateSubFooterText = templateSubFooterText;
	}
	
	/**
	 * themeID is the only setting in this class marked ConfigPrivate. It has no ConfigDefault
	 * annotation.
	 */
	@ConfigPrivate
	public Long getThemeID() {
		return this.themeID;
	}
	
	public void setThemeID(Long themeID) {
		this.themeID = themeID;
	}
	
}
