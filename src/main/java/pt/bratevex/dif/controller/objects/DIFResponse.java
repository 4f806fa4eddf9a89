/*
 * Plain holder for a dispatcher's answer: headers and stage results in maps, a status, a view, the
 * stage instance and the request. The status starts as SUCCESS, so it reads SUCCESS unless
 * something sets another.
 */
package pt.bratevex.dif.controller.objects;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.ViewObject;

/**
 * The dispatcher's answer to a request.
 */
public class DIFResponse implements IDIFResponse {

	/**
	 * Keyed by the exact header name. Adding the same name again replaces the value, and names
	 * that differ only in case are separate entries.
	 */
	private Map<String, String> httpHeaders = new HashMap<String, String>();
	private IDIFRequest request;
	private DIFResponseStatus responseStatus = DIFResponseStatus.SUCCESS;
	private IStageInstance stageInstance;
	/**
	 * LinkedHashMap keeps results in the order they were added. A repeated key replaces the value
	 * but keeps its first position.
	 */
	private Map<String, Object> stageResults = new LinkedHashMap<String, Object>();
	private ViewObject view;

	public void addHTTPHeader(String name, String value) {
		httpHeaders.put(name, value);
	}

	public void addStageResult(String key, Object value) {
		stageResults.put(key, value);
	}

	public Map<String, String> getHTTPHeaders() {
		return httpHeaders;
	}

	public IDIFRequest getRequest() {
		return request;
	}

	public DIFResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public IStageInstance getStageInstance() {
		return stageInstance;
	}

	public Map<String, Object> getStageResults() {
		return stageResults;
	}

	public ViewObject getView() {
		return view;
	}

	public void setRequest(IDIFRequest request) {
		this.request = request;
	}

	public void setResponseStatus(DIFResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public void setStageInstance(IStageInstance stageInstance) {
		this.stageInstance = stageInstance;
	}

	public void setView(ViewObject view) {
		this.view = view;
	}
}
