package pt.bratevex.dif.controller.interfaces;

import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.objects.ClientDescriptor;
import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * A request as the dispatcher sees it, whatever channel it came from.
 */
public interface IDIFRequest {

	public void addAttribute(String key, Object value);

	public void addParameter(String name, Object value);

	/**
	 * Attributes are set on the framework side; DIFRequest reads the attribute originalRequest to
	 * find raw values.
	 */
	public Object getAttribute(String key);

	public Map<String, Object> getAttributes();

	public ClientDescriptor getClient();

	/**
	 * The stored value, which may have been sanitized unless the name is trusted.
	 */
	public Object getParameter(String name);

	/**
	 * @return the value as the client sent it, before sanitization
	 */
	public Object getParameterRawValue(String name);

	public Map<String, Object> getParameters();

	public IDIFSession getSession();

	public String getStage();

	/**
	 * @return the registered stage that the request targets, or null
	 */
	public IStage getStageProxy();

	/**
	 * Names of the parameters exempt from sanitization.
	 */
	public Set<String> getTrustedParameters();

	public boolean isAjaxMode();

	public boolean isComponentMode();

	public boolean isHelpMode();

	public boolean isTemplateMode();

	public void setStage(String stage);
}
