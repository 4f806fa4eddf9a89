/*
 * Holds the user registration settings under the Registration section of configuration id dif2.
 * These cover flags for creating and generating users, username and password patterns, templates,
 * a mailing list and request expiration. getInstance reads the object once through the
 * IConfigurations implementation from the IoC registry and caches it in a static field. A
 * ConfigurationException propagates to the caller and leaves the cache empty, so a later call
 * retries. Defaults are declared as strings on the getters, and the two template getters also
 * carry @CustomTemplate labels.
 */
package pt.bratevex.dif.utils;

import pt.bratevex.dif.dem.annotations.CustomTemplate;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigAlias;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * Configuration class
 * 
 */
@ConfigID( "dif2" )
@ConfigSectionID( "Registration" )
public class RegistrationConfiguration {
	
	
	
	private static RegistrationConfiguration instance;

	@Parameter
	protected String templateClientRegistrationPolicy;

	private boolean allowAutoCreateUser;
	
	private boolean autoGenerateUserName;
	
	private boolean autoGenerateUserPass;
	
	/**
	 * Starts as null and its getter declares no default, so it stays null unless something sets
	 * it.
	 */
	private String defaultProfileID = null;
	
	private String disclaimer;
	
	private int expirationMonitorInterval;
	
	private boolean hasCaptchaValidation;

	private Integer maxNumberOfTriesPassGen;

	private Integer minimalNumberConsecutiveCharatersFromUsername;

	private String passwordPattern;

	private String passwordPatternForInternalGenerator;
	
	private String passwordPatternWarning;
	
	private String pendingRequestsMailingList;

	private String registrationMailTemplate;

	private int requestExpirationDays;
	
	private String usernamePattern;
	
	@ConfigIgnore
	public static RegistrationConfiguration getInstance()
			throws ConfigurationException {

		// Only the first successful read is stored, so setter calls on the cached object are seen
		// by every later caller.
		if (instance == null)
			instance = DIFIoCRegistry.getRegistry()
					.getImplementation(IConfigurations.class)
					.readConfiguration(RegistrationConfiguration.class);

		return instance;
	}
	
	@Override
	public void finalize() throws Throwable {
	}

	public String getDefaultProfileID() {
		return defaultProfileID;
	}

	public void setDefaultProfileID(String defaultProfileID) {
		this.defaultProfileID = defaultProfileID;
	}

	@ConfigDefault("templates/disclaimer.html")
	@CustomTemplate("DIF | Registration terms & conditions")
	public String getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(String disclaimer) {
		this.disclaimer = disclaimer;
	}

	@ConfigDefault("720")
	public int getExpirationMonitorInterval() {
		return expirationMonitorInterval;
	}

	public void setExpirationMonitorInterval(int expirationMonitorInterval) {
		this.expirationMonitorInterval = expirationMonitorInterval;
	}

	/**
	 * Declared default is 500, held as an Integer, so the getter can also return null.
	 */
	@ConfigDefault("500")
	public Integer getMaxNumberOfTriesPassGen() {
		return maxNumberOfTriesPassGen;
	}

	public void setMaxNumberOfTriesPassGen(Integer maxNumberOfTriesPassGen) {
		this.maxNumberOfTriesPassGen = maxNumberOfTriesPassGen;
	}

	@ConfigDefault("2")
	public Integer getMinimalNumberConsecutiveCharatersFromUsername() {
		return minimalNumberConsecutiveCharatersFromUsername;
	}

	public void setMinimalNumberConsecutiveCharatersFromUsername(
			Integer minimalNumberConsecutiveCharatersFromUsername) {
		this.minimalNumberConsecutiveCharatersFromUsername = minimalNumberConsecutiveCharatersFromUsername;
	}

	/**
	 * The default requires at least one digit, one lowercase letter, one uppercase letter and one
	 * of !@#$%^+=, no whitespace, and 6 to 16 characters. "Abc1+x" matches; "abc1+x" fails for
	 * having no uppercase letter, and "Ab1+" fails for being four characters long.
	 */
	@ConfigDefault("(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^+=])(?=\\S+$).{6,16}")
	@ConfigAlias(name="Password Pattern Validator", description="This parameter when used will require all passwords to respect the regular expression. Note that this works in conjunction with \"PasswordPatternForInternalGenerator\" and must conform to this parameter")
	public String getPasswordPattern() {
		return passwordPattern;
	}

	public void setPasswordPattern(String passwordPattern) {
		this.passwordPattern = passwordPattern;
	}

	/**
	 * The declared default is empty. The alias text states that passwords built from this pattern
	 * must also pass the validator pattern above.
	 */
	@ConfigDefault("")
	@ConfigAlias(name="Password Pattern Generator", description="This parameter will have the regular expression that is used to generate passwords that will be validated against the \"PasswordPattern\" parameter. And while it's a simpler regular expression to be more effective, you'll have to generate characters according to the latter. By default this parameter has \"[A-Z0-9a-z! @ # $% ^ + =]\"")
	public String getPasswordPatternForInternalGenerator() {
		return passwordPatternForInternalGenerator;
	}

	public void setPasswordPatternForInternalGenerator(
			String passwordPatternForInternalGenerator) {
		this.passwordPatternForInternalGenerator = passwordPatternForInternalGenerator;
	}
	
	@ConfigDefault("")
	public String getPasswordPatternWarning() {
		return passwordPatternWarning;
	}
	
	public void setPasswordPatternWarning(String passwordPatternWarning) {
		this.passwordPatternWarning = passwordPatternWarning;
	}
	
	public String getPendingRequestsMailingList() {
		return pendingRequestsMailingList;
	}

	public void setPendingRequestsMailingList(String pendingRequestsMailingList) {
		this.pendingRequestsMailingList = pendingRequestsMailingList;
	}

	@ConfigDefault("templates/register.html")
	@CustomTemplate("DIF | Registration mail template")
	public String getRegistrationMailTemplate() {
		return registrationMailTemplate;
	}

	public void setRegistrationMailTemplate(String registrationMailTemplate) {
		this.registrationMailTemplate = registrationMailTemplate;
	}

	@ConfigDefault("5")
	public int getRequestExpirationDays() {
		return requestExpirationDays;
	}

	public void setRequestExpirationDays(int requestExpirationDays) {
		this.requestExpirationDays = requestExpirationDays;
	}
	
	@ConfigDefault("")
	public String getTemplateClientRegistrationPolicy() {
		return templateClientRegistrationPolicy;
	}

	public void setTemplateClientRegistrationPolicy(
			String templateClientRegistrationPolicy) {
		this.templateClientRegistrationPolicy = templateClientRegistrationPolicy;
	}

	/**
	 * The anchored default allows 3 to 15 letters, digits, underscores or hyphens. "john_doe-1"
	 * passes, "ab" fails on length, and "john doe" fails on the space.
	 */
	@ConfigDefault("^[a-zA-Z0-9_-]{3,15}$")
	public String getUsernamePattern() {
		return usernamePattern;
	}

	public void setUsernamePattern(String usernamePattern) {
		this.usernamePattern = usernamePattern;
	}

	/**
	 * This and the three flags below are primitive booleans, so they read false even before any
	 * configuration is applied, matching their declared defaults.
	 */
	@ConfigDefault("false")
	public boolean isAllowAutoCreateUser() {
		return allowAutoCreateUser;
	}

	public void setAllowAutoCreateUser(boolean allowAutoCreateUser) {
		this.allowAutoCreateUser = allowAutoCreateUser;
	}

	@ConfigDefault("false")
	public boolean isAutoGenerateUserName() {
		return autoGenerateUserName;
	}

	public void setAutoGenerateUserName(boolean autoGenerateUserName) {
		this.autoGenerateUserName = autoGenerateUserName;
	}

	@ConfigDefault("false")
	public boolean isAutoGenerateUserPass() {
		return autoGenerateUserPass;
	}

	public void setAutoGenerateUserPass(boolean autoGenerateUserPass) {
		this.autoGenerateUserPass = autoGenerateUserPass;
	}

	@ConfigDefault("false")
	public boolean isHasCaptchaValidation() {
		return hasCaptchaValidation;
	}

	public void setHasCaptchaValidation(boolean hasCaptchaValidation) {
		this.hasCaptchaValidation = hasCaptchaValidation;
	}

}
