/*
 * Per-stage context that wraps one request and one response and adds what belongs to neither: the
 * application tag, a pending redirection stage and a list of user messages. Stage results are not
 * stored here but passed straight to the response, and the session is read from the request each
 * time.
 */
package pt.bratevex.dif.controller.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * The context the dispatcher hands to the stage it executes.
 */
public class DIFContext implements IDIFContext {

	private String applicationTag;
	private String redirectTo;
	private final IDIFRequest request;
	private final IDIFResponse response;
	/**
	 * Each message is a map with the keys type, title, description, popup and mustPersist.
	 * getResultMessages returns this list itself, not a copy.
	 */
	private final List<Map<String, Object>> resultMessages = new ArrayList<Map<String, Object>>();

	public DIFContext(IDIFRequest request, IDIFResponse response) {
		this.request = request;
		this.response = response;
	}

	public void addResultMessage(String type, String title, String description, boolean popup, boolean mustPersist) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("type", type);
		message.put("title", title);
		message.put("description", description);
		// The booleans are autoboxed, so readers get Boolean values out of the map.
		message.put("popup", popup);
		message.put("mustPersist", mustPersist);
		resultMessages.add(message);
	}

	public void addStageResult(String key, Object value) {
		response.addStageResult(key, value);
	}

	public String getApplicationTag() {
		return applicationTag;
	}

	public String getLanguage() {
		// Returns null rather than throwing when the request has no session.
		return request.getSession() == null ? null : request.getSession().getLanguage();
	}

	public String getRedirectTo() {
		return redirectTo;
	}

	public IDIFRequest getRequest() {
		return request;
	}

	public IDIFResponse getResponse() {
		return response;
	}

	public List<Map<String, Object>> getResultMessages() {
		return resultMessages;
	}

	public IDIFSession getSession() {
		return request.getSession();
	}

	public void redirectTo(String stageID) {
		// A later call overwrites an earlier one, so only the last stage set is kept until
		// clearRedirection.
		this.redirectTo = stageID;
	}

	/**
	 * Forgets the redirection, once the dispatcher has followed it.
	 */
	public void clearRedirection() {
		this.redirectTo = null;
	}

	public void setApplicationTag(String applicationTag) {
		this.applicationTag = applicationTag;
	}
}
