/*
 * Declares the answer a dispatcher fills while a stage runs and a channel reads when publishing:
 * stage results keyed by name, extra HTTP headers, the view, a status, the stage instance and a
 * link back to the request it answers.
 */
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.objects.DIFResponseStatus;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.ViewObject;

/**
 * What the dispatcher answers: the stage results, the view to render and the status.
 */
public interface IDIFResponse {

	public void addHTTPHeader(String name, String value);

	/**
	 * Stage code reaches this through DIFContext.addStageResult, which forwards here.
	 */
	public void addStageResult(String key, Object value);

	public Map<String, String> getHTTPHeaders();

	public IDIFRequest getRequest();

	public DIFResponseStatus getResponseStatus();

	public IStageInstance getStageInstance();

	public Map<String, Object> getStageResults();

	public ViewObject getView();

	public void setRequest(IDIFRequest request);

	public void setResponseStatus(DIFResponseStatus status);

	public void setStageInstance(IStageInstance stageInstance);

	public void setView(ViewObject view);
}
