package pt.bratevex.dif.controller.http;

import cz.mallat.uasparser.OnlineUpdater;
import cz.mallat.uasparser.UASparser;
import cz.mallat.uasparser.UserAgentInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.StringUtils;

/**
 * Holds browser related information.
 *
 */
public class WebBrowserInfo {

	public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";

	/** "User-Agent-Detector-Session"  */
	public static final String USER_AGENT_DETECTOR_SESSION = "User-Agent-Detector-Session";

	/**
	 * Shared by all instances and built once when the class loads; if the data stream cannot be
	 * read it stays null, the failure is logged and no user agent is identified.
	 */
	private static UASparser parser = null;

	static {
		try {
			parser = new UASparser(OnlineUpdater.getVendoredInputStream());
		} catch (IOException e) {
			ControllerException controllerException = new ControllerException(ControllerExecutionStep.CHAL_CLIENT_AGENT_IDENTIFICATION,
					e);

			controllerException.addToExceptionContext("Original Request", e);
			controllerException.addToExceptionContext("Client Agent", e);
			controllerException.addToExceptionContext("Web Browser Info", e);
			DIFLogger.getLogger().error(controllerException);
		}
	}


	private final HttpServletRequest		 request;

	private List<String>					 supportedLanguages;

	private String language                 = "en";

	private Locale locale;
	private String remoteAddr;
	private String type;
	private UserAgentInfo userAgent;

	/**
	 * @param request
	 */
	public WebBrowserInfo (HttpServletRequest request) {
		// Order matters: the user agent must be parsed before the type is read, and the supported
		// languages must be filled before the language is chosen, which in turn feeds the locale.
		this.request = request;
		this.initialize();
		this.setUserAgent();
		this.setLanguage();
		this.setLocale();
		this.setType(userAgent != null ? userAgent.getType() : null);
		// The forwarded-for header wins when present, so behind a proxy the value may be a
		// comma-separated chain rather than a single address.
		this.remoteAddr = StringUtils.nvl(request.getHeader("x-forwarded-for"), request.getRemoteAddr());
	}

	/**
	 * @return the supportedLanguages
	 */
	public List<String> getClientSupportedLanguages() {
		return supportedLanguages;
	}

	/**
	 * Gets the client company name, based on user-agent, eg. Microsoft Corp., Adobe Systems Incorporated
	 * @return the company name
	 */
	public String getCompany() {
		if (userAgent != null) {
			return userAgent.getUaCompany();
		} else {
			return "unknown";
		}
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Gets the client main version, eg. 3 (for 3.2.2)
	 * @return the main version
	 */
	public String getMainVersion() {
		String result = "unknown";
		if (userAgent != null) {
			String version = getVersion();
			if (StringUtils.isNotBlank(version)) {
				String[] splitVersion = version.split("\\.");
				result = splitVersion[0];
			}
		}
		return result;
	}

	/**
	 * Gets the client minor version, eg. 2.2 (for 3.2.2)
	 * @return the minor version
	 */
	public String getMinorVersion() {
		String result = "unknown";
		if (userAgent != null) {
			String version = getVersion();
			if (StringUtils.isNotBlank(version)) {
				String[] splitVersion = version.split("\\.");
				if (splitVersion.length > 1) {
					// Keeps everything after the first dot, so "3.2.2" gives "2.2"; a version with
					// no dot gives "0".
					result = version.substring(version.indexOf(".") + 1);
				} else {
					result = "0";
				}
			}
		}
		return result;
	}

	/**
	 * Gets the client name, eg. IE, Chrome, Firefox, ...
	 * @return the name
	 */
	public String getName() {
		if (userAgent != null) {
			return userAgent.getUaFamily();
		} else {
			return "unknown";
		}
	}

	/**
	 * Gets the client OS, eg. Win XP, Mac OS X, ...
	 * @return the os
	 */
	public String getOS() {
		if (userAgent != null) {
			return userAgent.getOsName();
		} else {
			return "unknown";
		}
	}

	/**
	 * @return the remoteAddr
	 */
	public String getRemoteAddr() {
		return remoteAddr;
	}

	/**
	 * @param remoteAddr the remoteAddr to set
	 */
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the client full version, eg. 3.2.2
	 * @return the version
	 */
	public String getVersion() {
		if (userAgent != null) {
			return userAgent.getBrowserVersionInfo();
		} else {
			return "unknown";
		}
	}

	/**
	 * Initialize
	 */
	public void initialize() {

		String acceptedLanguages = null;
		supportedLanguages = new ArrayList<String>();

		acceptedLanguages = request.getHeader(ACCEPT_LANGUAGE_HEADER);

		if (acceptedLanguages != null) {
			String[] languages = null;

			if (acceptedLanguages.contains(";q=")) {
				// Each quality suffix such as ";q=0.8" becomes a separator, so
				// "pt-PT,pt;q=0.8,en;q=0.6" splits into "pt-PT", "pt", "en" plus an empty trailing
				// entry.
				acceptedLanguages = acceptedLanguages.replaceAll(";q=[0-9].[0-9]", ",");
			}

			languages = acceptedLanguages.split(",");

			for (int i=0; i<languages.length; i++) {
				supportedLanguages.add(languages[i]);
			}
		} else {
			// Without the header, Portuguese and English are the defaults.
			supportedLanguages.add("pt");
			supportedLanguages.add("en");
		}

	}

	/**
	 * Checks if the client is Chrome
	 * @return true/false
	 */
	public boolean isChrome() {
		return( userAgent != null && getName().equals("Chrome") );
	}

	private boolean isChrome7More() {

		if (isChrome() ) {

			try {

				// A non-numeric main version such as "unknown" makes the parse fail, which counts
				// as not supported.
				return new Integer(getMainVersion()) >= 7;

			} catch (NumberFormatException e) {

				return false;

			}

		}

		return false;
	}

	/**
	 * Checks if the client is Firefox
	 * @return true/false
	 */
	public boolean isFF() {
		return( userAgent != null && getName().equals("Firefox") );
	}

	/**
	 * Checks if the client is Firefox 3 or better
	 * @return true/false
	 */
	public boolean isFF3More() {

		if (isFF()) {

			try {

				return new Integer(getMainVersion()) >= 3;

			} catch (NumberFormatException e) {

				return false;

			}

		}

		return false;
	}

	/**
	 * Checks if the client is Internet Explorer
	 * @return true/false
	 */
	public boolean isIE() {
		return userAgent != null && getName().equals("IE");
	}

	/**
	 * Checks if the client is Internet Explorer 6
	 * @return true/false
	 */
	public boolean isIE6() {

		try {

			// The parse only runs when the client is IE, so other browsers short-circuit to false
			// before any number is parsed.
			return isIE() && Integer.parseInt(getMainVersion()) == 6;

		} catch (NumberFormatException e) {

			return false;

		}

	}

	/**
	 * Checks if the client is Internet Explorer 7
	 * @return true/false
	 */
	public boolean isIE7() {

		try {

			return isIE() && Integer.parseInt(getMainVersion()) == 7;

		} catch (NumberFormatException e) {

			return false;

		}

	}

	/**
	 * Checks if the client is Internet Explorer 8
	 * @return true/false
	 */
	public boolean isIE8() {

		try {

			return isIE() && Integer.parseInt(getMainVersion()) == 8;

		} catch (NumberFormatException e) {

			return false;

		}

	}

	/**
	 * Checks if the client is Internet Explorer 8 to 11
	 * @return true/false
	 */
	public boolean isIEBetween8And11() {

		if (isIE()) {

			try {

				Integer verInt = new Integer(getMainVersion());

				return verInt >= 8 && verInt <= 11;

			} catch (NumberFormatException e) {

				return false;

			}

		}

		return false;

	}

	/**
	 * Checks if the client is Opera
	 * @return true/false
	 */
	public boolean isOpera() {
		return( userAgent != null && getName().equals("Opera") );
	}

	/**
	 * Checks if the client is a robot/spider
	 * @return true/false
	 */
	public boolean isRobot() {
		return( userAgent != null && userAgent.isRobot() );
	}

	/**
	 * Checks if the client is Safari
	 * @return true/false
	 */
	public boolean isSafari() {
		return( userAgent != null && (getName().equals("Safari") || getName().equals("Mobile Safari")) );
	}

	/**
	 * Covers both desktop and mobile Safari, since isSafari accepts both family names.
	 */
	private boolean isSafari5More() {
		if (isSafari()) {
			try {
				return new Integer(getMainVersion()) >= 5;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * True for IE 8 to 11, Firefox 3 or later, Chrome 7 or later, Safari 5 or later, any robot,
	 * and any Opera version.
	 */
	public boolean isSupportedBrowser() {
		return
			isIEBetween8And11() ||
			isFF3More() ||
			isChrome7More() ||
			isSafari5More() ||
			isRobot() ||
			isOpera();
	}

	/**
	 * Find out the best language to use with the client
	 */
	private void setLanguage() {

		// create a space for the preferred languages and get the prefered language string from the browser
		String prefLanguage = request.getHeader(ACCEPT_LANGUAGE_HEADER);

		// verify if there are laguage information in the header
		if (prefLanguage != null) {

			// create a string to hold a language
			String language = null;

			// get the list of preferred languages
			StringTokenizer st    = new StringTokenizer(prefLanguage,",");
			// The header is re-split here on commas only, so a token like "pt;q=0.8" keeps its
			// suffix and does not match the cleaned list. The first token that does match wins.
			int 			elements = st.countTokens();

			// iterate the list and try to match the language
			for (int idx = 0; idx < elements; idx++) {

				// get the language
				language = st.nextToken();

				// verify if the language is allowed
				if (supportedLanguages.contains(language)) {

					// define the new language
					this.language = language;
					break;
				}

			}

		} else {

			// When the header exists but nothing matches, the field keeps its initial "en".
			this.language = "en";

		}

	}

	/**
	 * Builds the locale from the selected language
	 */
	private void setLocale() {
		// A choice like "pt-PT" gives the language "pt" and the country "PT".
		this.locale = Locale.forLanguageTag(this.language);
	}

	/**
	 * Set the user agent
	 */
	private void setUserAgent() {
		// Get the user-agent
		if (parser != null && request.getHeader("User-Agent") != null) {
			try {
				// Not reached without a User-Agent header or a parser, in which case userAgent
				// stays null and every getter reports "unknown".
				this.userAgent = parser.parse(request.getHeader("User-Agent"));
			} catch (IOException e) {
				DIFLogger.getLogger().info(e);
			}
		}
	}

}
