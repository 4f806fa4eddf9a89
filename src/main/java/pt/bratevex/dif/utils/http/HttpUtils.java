package pt.bratevex.dif.utils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpSession;

import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.extensions.document.AbstractDocumentRepository;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * Helpers to build the application's links and identifiers.
 */
public class HttpUtils {

	private static final String	DEFAULT_APPLICATION_TAG	= "DIF";
	private static final String	DEFAULT_LISTENER_NAME	= "page";
	private static final String	DEFAULT_VERSION			= "1.0";

	/**
	 * @return the id of the HTTP session, or null without a session
	 */
	public static String buildSessionId(HttpSession session) {
		if (session == null) {
			return null;
		}
		return session.getId();
	}

	/**
	 * Falls back to "DIF" when the general parameters are not available. This tag is part of the
	 * document ID key.
	 */
	public static String getApplicationTag() {
		DIFGeneralConfigurationParameters parameters = DIFGeneralConfigurationParameters.getInstance();
		if (parameters == null) {
			return DEFAULT_APPLICATION_TAG;
		}
		return parameters.getApplicationTag();
	}

	/**
	 * @return the configured server base URL ending in "/", or "" when none is set
	 */
	public static String getBaseURL() {
		HTTPControllerConfiguration configuration = HTTPControllerConfiguration.getInstance();
		String baseURL = configuration == null ? null : configuration.getServerBaseURL();
		if (StringUtils.isBlank(baseURL)) {
			return "";
		}
		baseURL = baseURL.trim();
		return baseURL.endsWith("/") ? baseURL : baseURL + "/";
	}

	/**
	 * @return the relative URL that serves the document, with its id encrypted
	 */
	public static String getImageURLWithHash(Long documentID) throws CryptoException, UnsupportedEncodingException {
		// Encoded so that characters such as "+", "/" and "=" in the encrypted ID survive in the
		// query string.
		return "doc/RetrieveDocument/document?imageHASH="
				+ URLEncoder.encode(AbstractDocumentRepository.getEncrypteDocumentId(documentID), "UTF-8");
	}

	/**
	 * @return the relative link to the stage, through the main listener
	 */
	public static String getStageLink(String stageID) {
		HTTPControllerConfiguration configuration = HTTPControllerConfiguration.getInstance();
		String listenerName = configuration == null ? null : configuration.getListenerName();
		if (StringUtils.isBlank(listenerName)) {
			listenerName = DEFAULT_LISTENER_NAME;
		}
		// With no listener configured, stage "home" gives "page?stage=home".
		return listenerName + "?stage=" + stageID;
	}

	/**
	 * @param parameters
	 *            the query string to add, as "a=1&b=2"
	 */
	public static String getStageLinkWithParameters(String stageID, String parameters) {
		String link = getStageLink(stageID);
		// Blank parameters add nothing. "home" with "a=1" gives "page?stage=home&a=1".
		if (StringUtils.isNotBlank(parameters)) {
			link += "&" + parameters;
		}
		return link;
	}

	/**
	 * Falls back to "1.0". The version is part of the document ID key, so changing it changes
	 * every encrypted ID.
	 */
	public static String getVersion() {
		DIFGeneralConfigurationParameters parameters = DIFGeneralConfigurationParameters.getInstance();
		if (parameters == null) {
			return DEFAULT_VERSION;
		}
		return parameters.getVersion();
	}
}
