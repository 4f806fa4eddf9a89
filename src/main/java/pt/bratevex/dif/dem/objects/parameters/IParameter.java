package pt.bratevex.dif.dem.objects.parameters;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * A stage parameter and its value for one request.
 */
public interface IParameter<T> {

	/**
	 * @return the form the parameter belongs to, or null; it is validated only when that form is
	 *         submitted
	 */
	public String getFormLinked();

	public String getId();

	public ParameterScope getScope();

	public Object getValue(IDIFContext context);

	public String getValueAsString(IDIFContext context) throws ParameterException;

	public boolean hasValue();

	/**
	 * Reads the value from the request of the stage instance's context and validates it.
	 */
	public ParameterErrorList refreshParameterValue(IStageInstance stageInstance) throws ConfigurationException, ParameterException;

	/**
	 * AbstractParameter returns the parameter itself, so calls can be chained.
	 */
	public IParameter<T> setFormLinked(String formName);

	/**
	 * AbstractParameter returns the validation errors: an empty list, never null, when the value
	 * is valid.
	 */
	public ParameterErrorList setValue(T value, IStageInstance stageInstance) throws ParameterException;

	/**
	 * initializationInProgress is true when the value is being refreshed from the request.
	 */
	public ParameterErrorList setValueFromString(String value, IStageInstance stageInstance, boolean initializationInProgress);
}
