package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.dem.objects.parameters.IParameter;

/**
 * The errors of one parameter's value.
 */
public class ParameterErrorList {

	private final List<ParameterError> errorList = new ArrayList<ParameterError>();
	private final IParameter<?> parameter;
	private final Object value;

	public ParameterErrorList(IParameter<?> parameter, Object value) {
		this.parameter = parameter;
		this.value = value;
	}

	public void addError(ParameterError error) {
		errorList.add(error);
	}

	public List<ParameterError> getErrorList() {
		return errorList;
	}

	public boolean hasErrors() {
		return !errorList.isEmpty();
	}

	/**
	 * @return the parameter's ID (not a getter, so that the JSON answer leaves the parameter out)
	 */
	public String parameterID() {
		return parameter == null ? null : parameter.getId();
	}

	/**
	 * @return the rejected value (not a getter, so that the JSON answer leaves it out)
	 */
	public Object rejectedValue() {
		return value;
	}
}
