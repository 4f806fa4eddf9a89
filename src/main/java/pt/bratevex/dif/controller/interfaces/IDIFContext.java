package pt.bratevex.dif.controller.interfaces;

import java.util.List;
import java.util.Map;

/**
 * The request, response and session of the stage being executed.
 */
public interface IDIFContext {

	/**
	 * Adds a message for the user to the response.
	 */
	public void addResultMessage(String type, String title, String description, boolean popup, boolean mustPersist);

	/**
	 * In DIFContext this goes to the response's stage results.
	 */
	public void addStageResult(String key, Object value);

	public String getApplicationTag();

	public String getLanguage();

	/**
	 * @return the stage that the dispatcher goes on to after this one, or null
	 */
	public String getRedirectTo();

	public IDIFRequest getRequest();

	public IDIFResponse getResponse();

	/**
	 * One map per message, in the order added, with the keys type, title, description, popup and
	 * mustPersist.
	 */
	public List<Map<String, Object>> getResultMessages();

	/**
	 * May be null; callers check before using it.
	 */
	public IDIFSession getSession();

	/**
	 * The dispatcher goes on to the given stage, in the same request, once this one has run.
	 */
	public void redirectTo(String stageID);

	public void setApplicationTag(String applicationTag);
}
