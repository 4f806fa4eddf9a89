/*
 * Mutable request built by a channel and read by the dispatcher and the stages. Parameters keep
 * their insertion order, attributes sit in a hash map, and a set names the trusted parameters.
 * Boolean flags record the modes the channel detected. getParameterRawValue prefers the servlet
 * request stored under the originalRequest attribute. getStageProxy looks the stage ID up in the
 * DEM manager taken from the IoC registry.
 */
package pt.bratevex.dif.controller.objects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * The framework request built by a channel.
 */
public class DIFRequest implements IDIFRequest {

	private boolean ajaxMode;
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private boolean backRequest;
	private ClientDescriptor client;
	private boolean componentMode;
	private boolean embeddedMode;
	private String format;
	private boolean helpMode;
	private boolean initialized = false;
	/**
	 * LinkedHashMap keeps parameters in the order they were added, which is the order
	 * getParameters iterates in.
	 */
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();
	private boolean popupMode;
	private boolean restCall;
	private IDIFSession session;
	private String stage;
	private boolean templateMode;
	private Set<String> trustedParameters = new HashSet<String>();

	public void addAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * Always overwrites; the three-argument overload can keep an existing value instead.
	 */
	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * Adds a parameter; when override is false an existing value is kept.
	 */
	public void addParameter(String name, Object value, boolean override) {
		// containsKey is true even for a stored null, so that value stays too. With a=1 already
		// present, addParameter("a", "2", false) leaves a=1.
		if (override || !parameters.containsKey(name)) {
			parameters.put(name, value);
		}
	}

	/**
	 * Drops the parameters of the submitted form, so that the stage sees none of them.
	 */
	public void clearFormSubmitParameters() {
		// The field names come comma-separated under _formfieldnames. A value of "name, email"
		// removes name and email, since each piece is trimmed.
		Object fieldNames = parameters.get("_formfieldnames");
		if (fieldNames != null) {
			for (String field : fieldNames.toString().split(",")) {
				parameters.remove(field.trim());
			}
		}
		// These control parameters are removed only after the field list is read, because
		// _formfieldnames is needed to find the fields.
		parameters.remove("_formsubmitstage");
		parameters.remove("_formsubmitname");
		parameters.remove("_formfieldnames");
		parameters.remove("submitAction");
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public ClientDescriptor getClient() {
		return client;
	}

	public String getFormat() {
		return format;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public Object getParameterRawValue(String name) {
		Object originalRequest = attributes.get("originalRequest");
		// The servlet request's value is used only when the originalRequest attribute holds an
		// HttpServletRequest that has this parameter. Otherwise the stored parameter is returned,
		// which may be null.
		if (originalRequest instanceof HttpServletRequest && ((HttpServletRequest) originalRequest).getParameter(name) != null) {
			return ((HttpServletRequest) originalRequest).getParameter(name);
		}
		return parameters.get(name);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public IDIFSession getSession() {
		return session;
	}

	public String getStage() {
		return stage;
	}

	public IStage getStageProxy() {
		// Resolved through the IoC registry on every call, not cached.
		return DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class).getStage(stage);
	}

	public Set<String> getTrustedParameters() {
		// Returns the set itself, so names are added to it directly; there is no setter.
		return trustedParameters;
	}

	/**
	 * Marks the end of the channel's translation.
	 */
	public void initializationComplete() {
		this.initialized = true;
	}

	public boolean isAjaxMode() {
		return ajaxMode;
	}

	public boolean isBackRequest() {
		return backRequest;
	}

	public boolean isComponentMode() {
		return componentMode;
	}

	public boolean isEmbeddedMode() {
		return embeddedMode;
	}

	public boolean isHelpMode() {
		return helpMode;
	}

	public boolean isRestCall() {
		return restCall;
	}

	public boolean isTemplateMode() {
		return templateMode;
	}

	public void setAjaxMode(boolean ajaxMode) {
		this.ajaxMode = ajaxMode;
	}

	public void setBackRequest(boolean backRequest) {
		this.backRequest = backRequest;
	}

	public void setClient(ClientDescriptor client) {
		this.client = client;
	}

	public void setComponentMode(boolean componentMode) {
		this.componentMode = componentMode;
	}

	public void setEmbeddedMode(boolean embeddedMode) {
		this.embeddedMode = embeddedMode;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setHelpMode(boolean helpMode) {
		this.helpMode = helpMode;
	}

	public void setPopupMode(boolean popupMode) {
		this.popupMode = popupMode;
	}

	public void setRestCall(boolean restCall) {
		this.restCall = restCall;
	}

	public void setSession(IDIFSession session) {
		this.session = session;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	public void setTemplateMode(boolean templateMode) {
		this.templateMode = templateMode;
	}
}
