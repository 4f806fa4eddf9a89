package pt.bratevex.dif.dem.interfaces;

import pt.bratevex.dif.codegen.templates.TemplateResources;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.EventType;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.parameters.StageParameters;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;

/**
 * An instance of a stage, made for one request. Its class is generated: it extends the stage's
 * class, and its event methods hold the code the annotation logic classes generated.
 */
public interface IStageInstance {

	/**
	 * Initializes the generated attributes (generated code).
	 */
	public void __Stage__InjectedAttributesInitMethod__();

	/**
	 * Calls the event's method and returns the event's raw result (generated code).
	 */
	public Object callEventMethod(IDIFContext context, EventType eventType, String eventID);

	/**
	 * Runs the event's method, puts its result in the stage results and returns the view (generated
	 * code).
	 */
	public ViewObject callExecuteOnEventMethod(IDIFContext context, EventType eventType, String eventID);

	/**
	 * Marks the feature as active for this instance, which serves a single request.
	 */
	public void declareFeatureActive(String feature);

	/**
	 * Runs the method annotated with @Execute, if any.
	 */
	public void runExecuteMethod() throws Exception;

	/**
	 * The error last set through setAuthenticationError, or null.
	 */
	public Exception getAuthenticationError();

	public IDIFContext getContext();

	public ViewObject getDefaultView();

	/**
	 * The errors found while reading the parameters for this instance's request.
	 */
	public ParameterErrors getParameterErrors();

	public StageParameters getParameters();

	/**
	 * The stage this instance was made for.
	 */
	public IStage getStageProxy();

	public TemplateResources getTemplateResources();

	/**
	 * Injects the stage's attributes and reads its parameters for the request of the context.
	 */
	public void initialize(IStage stage, IDIFContext context) throws Exception;

	/**
	 * True for a feature declared through declareFeatureActive.
	 */
	public boolean isFeatureActive(String feature);

	public void setAuthenticationError(Exception authenticationError);
}
