package pt.bratevex.dif.utils.security;

import org.apache.commons.lang.StringEscapeUtils;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.utils.http.JSONUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.security.configuration.HTTPSecurityConfiguration;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.StringUtils;

/**
 * This class provides methods that makes the configured API for parameter sanitization available by
 * providing a single interface.<br/>
 * Callers to this class do not need to deal with configuration or instanciation of underlying
 * APIs...<br/>
 * The use of this class is made for XSS: Reflected parameters and generated JSON data (from beans
 * sent to the client page).<br/>
 * <br/>
 * 
 */
public class ParameterSanitizationManager {

    /**
     * Names the sanitization back ends that HTTPSecurityConfiguration can select.
     */
    public enum SECURITY_API {

        OWASPAntiSamy, OWASPJavaHTMLSanitizer;

        /**
         * Resolves SECURITY_API from a value as returned by HTTPSecurityConfiguration
         * 
         * @param configurationValue the paramter sanitization API string as in configuration
         * @return the enum value
         */
        public static SECURITY_API fromConfigurationValue(String configurationValue) {

            // jhs=OWASP Java HTML Sanitizer
            if ("jhs".equals(configurationValue)) {
                return SECURITY_API.OWASPJavaHTMLSanitizer;
            }

            // as=OWASP Anti Samy
            if ("as".equals(configurationValue)) {
                return SECURITY_API.OWASPAntiSamy;
            }

            // Any other value, including null, gives null. The constructor's switch on a null enum
            // then throws NullPointerException.
            return null;
        }
    }

    /**
     * Singleton instance
     */
    private static ParameterSanitizationManager instance = null;

    /**
     * Creates an instance for use of corresponding {@link ParameterSanitizationManager}. For each
     * instance, to avoid reparse of Policy files, the API scanner instance will be also stored.
     * 
     * @return the new or already instantiated ParameterSanitizationManager
     */
    public static ParameterSanitizationManager getNewInstance() {

        // The configuration is read on every call, so a changed API setting replaces the cached
        // instance on the next call.
        SECURITY_API currentAPI = SECURITY_API.fromConfigurationValue(HTTPSecurityConfiguration
                .getInstance().getXssParameterSanitizationAPI());

        // The instance is rebuilt only when the API changes, so the AntiSamy policy is parsed once
        // per selected API.
        if (instance == null || !instance.getSelectedAPI().equals(currentAPI)) {
            instance = new ParameterSanitizationManager(currentAPI);
        }
        return instance;
    }

    private AntiSamy antiSamyInstance = null;

    private PolicyFactory javaHTMLSanitizerPolicy = null;

    private SECURITY_API selectedAPI;

    /**
     * This class must be instanciated with the SECURITY_API value.
     */
    public ParameterSanitizationManager(SECURITY_API selectedAPI) throws SecurityException {

        this.selectedAPI = selectedAPI;

        switch (selectedAPI) {

            case OWASPAntiSamy:

                /*
                 * Here we must load the policies
                 */
                String POLICY_FILE_LOCATION = "antisamyDIF.xml";

                Policy antisamyPolicy = null;

                try {
                    // The policy file is looked up at the classpath root through the thread's
                    // context class loader.
                    antisamyPolicy = Policy.getInstance(Thread.currentThread().getContextClassLoader().getResourceAsStream(POLICY_FILE_LOCATION));
                } catch (PolicyException e) {
                    throw new SecurityException(e);
                }

                antiSamyInstance = new AntiSamy(antisamyPolicy);

                break;

            case OWASPJavaHTMLSanitizer:

                // Formatting and link markup is kept. Other tags are removed by the sanitizer.
                javaHTMLSanitizerPolicy = Sanitizers.FORMATTING.and(Sanitizers.LINKS);

                break;

            default:
                break;

        }

    }

    /**
     * @return the selectedAPI
     */
    public SECURITY_API getSelectedAPI() {
        return selectedAPI;
    }

    /**
     * Applies the configured sanitization for the given parameter value
     * 
     * @param value A String which holds the request parameter value
     * @param reportErrors True if you wish that the sanitizer parses also warn about parsing errors
     * 
     * @return The sanitized parameter value.
     */
    public String sanitizeParameter(String value, boolean reportErrors) {

        // Null or blank values are returned unchanged by both back ends.
        String sanitizedValue = value;

        if (StringUtils.isNotBlank(value)) {

            if (selectedAPI == SECURITY_API.OWASPJavaHTMLSanitizer) {

                /*
                 * If there is something like JSON content on parameters
                 * we better use the JSON builtin tools for sanitization
                 */
                if (value.startsWith("{") && value.endsWith("}") && JSONUtils.isJSONContent(value)) {

                    sanitizedValue = JSONUtils.sanitizeJSONString(value);

                } else if (value.startsWith("[{") && value.endsWith("}]") && JSONUtils.isJSONContent(value)) {
                    sanitizedValue = JSONUtils.sanitizeJSONString(value);
                } else {

                    sanitizedValue = javaHTMLSanitizerPolicy.sanitize(value);
                    // The previous sanitizer policy options may generate something like:
                    // <div>Hello!</div> if <div> is not white listed
                    // However, on JSON data, it can be sent to Angular View, and that is exactly the
                    // same string.
                    // So, for formatting based API we'll give options on how to deal with those escaped
                    // characters...
                    if (HTTPSecurityConfiguration.getInstance()
                            .getXssParameterSanitizationUnescapeHTMLWhiteListCharacters()) {
                        // The sanitizer escapes characters such as "&" in plain text. This
                        // optional step turns the whitelisted ones back so JSON shown in the view
                        // reads the same.
                        sanitizedValue = StringUtils.unescapeHTMLCharactersWhiteList(sanitizedValue);
                    }

                }

            } else if (selectedAPI == SECURITY_API.OWASPAntiSamy) {

                CleanResults scanResult = null;

                // A value that cannot be scanned is given back escaped, not as it came
                try {
                    scanResult = antiSamyInstance.scan(value);
                } catch (ScanException e) {
                    // A value that cannot be scanned is escaped whole: "<b>" becomes "&lt;b&gt;".
                    sanitizedValue = StringEscapeUtils.escapeHtml(value);
                    if (reportErrors)
                        new BusinessException("Error while parsing the parameter value for sanitization", e)
                                .addToExceptionContext("Parameter value", value).log(LogLevel.WARN);
                } catch (PolicyException e) {
                    sanitizedValue = StringEscapeUtils.escapeHtml(value);
                    if (reportErrors)
                        new BusinessException("Error while parsing the parameter value for sanitization", e)
                                .addToExceptionContext("Parameter value", value).log(LogLevel.WARN);
                }

                // The cleaned HTML replaces the value only when the scan reported errors. With
                // zero errors, the input is returned as it came. After a scan exception scanResult
                // stays null, so the escaped value is kept.
                if (scanResult != null && scanResult.getNumberOfErrors() > 0) {
                    sanitizedValue = scanResult.getCleanHTML();
                    if (reportErrors)
                        DIFLogger
                                .getLogger()
                                .warn(new BusinessException("Errors detected on parameter parsing")
                                        .addToExceptionContext("Parameter value", value)
                                        .addToExceptionContext("Sanitized Parameter value", sanitizedValue)
                                        .addToExceptionContext("Errors", scanResult.getErrorMessages())
                                        .getRenderedExceptionContext());
                }

            }
        }

        return sanitizedValue;
    }

    /**
     * Applies the configuration setting <b>xssParameterSanitization</b> to make the parameter value
     * safe to display on the View.<br/>
     * The caller does not need to check for configuration, etc. This is done inside this method.
     * 
     * @param value The String value to sanitize
     * @param reportErrors True if you wish that the sanitizer parses also warn about parsing errors
     */
    public String sanitizeViewValue(String value, boolean reportErrors) {

        // Escaping happens only when the xssParameterSanitization setting is on, whatever API is
        // selected. For example, "a<b" becomes "a&lt;b".
        String sanitizedValue = value;

        if (HTTPSecurityConfiguration.getInstance().getXssParameterSanitization()
                && StringUtils.isNotBlank(value)) {

            /*
             * Escape the value, to translate the special characters to valid HTML entities
             */
            sanitizedValue = StringEscapeUtils.escapeHtml(sanitizedValue);
        }

        return sanitizedValue;
    }
}
