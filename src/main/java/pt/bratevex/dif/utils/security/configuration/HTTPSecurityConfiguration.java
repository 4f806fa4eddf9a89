/*
 * Holds the HTTP security settings that the configurations implementation from the IoC registry
 * reads from the "dif2/Security/HTTP" section, and writes three of them as response headers.
 * getInstance reads one shared instance on first use and caches it. If the read fails, it prints
 * the stack trace and returns null, and because the cache stays empty the next call tries again.
 * The getters carry the defaults and allowed values as annotations, and the setters let the reader
 * fill the fields. applyHTTPSecurityHeaders uses only the XSS protection, content type options and
 * frame options values.
 */
package pt.bratevex.dif.utils.security.configuration;

import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("dif2")
@ConfigSectionID("Security/HTTP")
@ConfigVirtualPathForNode("dif2/Security/HTTP")
public class HTTPSecurityConfiguration {

	/**
	 * Cached instance shared by every caller of getInstance; it is null until a read succeeds.
	 */
	private static HTTPSecurityConfiguration	instance;

	@ConfigIgnore
	public static HTTPSecurityConfiguration getInstance() {

		// The read runs only while no instance is cached, so after a failure each later call
		// repeats it.
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(HTTPSecurityConfiguration.class);
			} catch (Exception e) {
				e.printStackTrace();
				// Callers get null after a failed read and must handle it before calling any
				// instance method.
				instance = null;
			}
		}

		return instance;
	}

	private String	embeddedModeKey;
	private String	securityViolationMailReportDestination;
	private String	securityViolationMailReportTestingDestination;
	/**
	 * The Boolean fields are wrapper objects and stay null until set, so a caller that unboxes
	 * them without a check can throw a NullPointerException.
	 */
	private Boolean validateRequestAuthorizations;
	private String	xContentTypeOptions;
	private String	xFrameOptions;
	private Boolean	xssParameterSanitization;
	private String	xssParameterSanitizationAPI;
	private String	xssProtection;
	private Boolean	xssParameterSanitizationUnescapeHTMLWhiteListCharacters;

	public void applyHTTPSecurityHeaders(HttpServletResponse httpResponse) {

		// Each header is set only when its value is non-blank, so configuring an empty value
		// leaves that header out instead of sending it empty. setHeader replaces any value already
		// set under the same name.
		if (StringUtils.isNotBlank(getXssProtection())) {
			httpResponse.setHeader("X-XSS-Protection", getXssProtection());
		}
		if (StringUtils.isNotBlank(getxContentTypeOptions())) {
			httpResponse.setHeader("X-Content-Type-Options", getxContentTypeOptions());
		}
		if (StringUtils.isNotBlank(getxFrameOptions())) {
			httpResponse.setHeader("X-Frame-Options", getxFrameOptions());
		}
	}

	@ConfigDefault("EMBEDDED_MODE_KEY_PLACEHOLDER")
	public String getEmbeddedModeKey() {

		return embeddedModeKey;
	}

	@ConfigDefault("security-reports@mail.example")
	public String getSecurityViolationMailReportDestination() {

		return securityViolationMailReportDestination;
	}

	/**
	 * Unlike the other getters of the report destinations, this one declares no ConfigDefault.
	 */
	public String getSecurityViolationMailReportTestingDestination() {

		return securityViolationMailReportTestingDestination;
	}

	@ConfigDefault("true")
	public Boolean getValidateRequestAuthorizations() {

		return validateRequestAuthorizations;
	}

	@ConfigDefault("true")
	public Boolean getXssParameterSanitization() {

		return xssParameterSanitization;
	}

	/**
	 * Only the keys "as" and "jhs" are listed as allowed values. The default, "jhs", selects the
	 * entry labelled OWASP Java HTML Sanitizer.
	 */
	@ConfigDefault("jhs")
	@ConfigLOVValues("as=OWASP AntiSamy,jhs=OWASP Java HTML Sanitizer")
	public String getXssParameterSanitizationAPI() {

		return xssParameterSanitizationAPI;
	}

	/**
	 * When true, the characters of a white list that the HTML sanitizer escapes ("&amp;", "=", "@",
	 * quotes...) are given back to the sanitized values; "&lt;" and "&gt;" stay escaped.
	 */
	@ConfigDefault("true")
	public Boolean getXssParameterSanitizationUnescapeHTMLWhiteListCharacters() {

		return xssParameterSanitizationUnescapeHTMLWhiteListCharacters;
	}

	/**
	 * With the default "1; mode=block", applyHTTPSecurityHeaders sends X-XSS-Protection: 1;
	 * mode=block.
	 */
	@ConfigDefault("1; mode=block")
	public String getXssProtection() {

		return xssProtection;
	}

	@ConfigDefault("nosniff")
	public String getxContentTypeOptions() {

		return xContentTypeOptions;
	}

	/**
	 * With the default "DENY", applyHTTPSecurityHeaders sends X-Frame-Options: DENY.
	 */
	@ConfigDefault("DENY")
	public String getxFrameOptions() {

		return xFrameOptions;
	}

	public void setEmbeddedModeKey(String embeddedModeKey) {

		this.embeddedModeKey = embeddedModeKey;
	}

	public void setSecurityViolationMailReportDestination(String securityViolationMailReportDestination) {

		this.securityViolationMailReportDestination = securityViolationMailReportDestination;
	}

	public void setSecurityViolationMailReportTestingDestination(String securityViolationMailReportTestingDestination) {

		this.securityViolationMailReportTestingDestination = securityViolationMailReportTestingDestination;
	}

	public void setValidateRequestAuthorizations(Boolean validateRequestAuthorizations) {

		this.validateRequestAuthorizations = validateRequestAuthorizations;
	}

	public void setXssParameterSanitization(Boolean xssParameterSanitization) {

		this.xssParameterSanitization = xssParameterSanitization;
	}

	public void setXssParameterSanitizationAPI(String xssParameterSanitizationAPI) {

		this.xssParameterSanitizationAPI = xssParameterSanitizationAPI;
	}

	public void setXssParameterSanitizationUnescapeHTMLWhiteListCharacters(Boolean xssParameterSanitizationUnescapeHTMLWhiteListCharacters) {

		this.xssParameterSanitizationUnescapeHTMLWhiteListCharacters = xssParameterSanitizationUnescapeHTMLWhiteListCharacters;
	}

	public void setXssProtection(String xssProtection) {

		this.xssProtection = xssProtection;
	}

	public void setxContentTypeOptions(String xContentTypeOptions) {

		this.xContentTypeOptions = xContentTypeOptions;
	}

	public void setxFrameOptions(String xFrameOptions) {

		this.xFrameOptions = xFrameOptions;
	}
}
