package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.dem.objects.parameters.IParameter;

/**
 * The errors of one parameter's value.
 */
public class ParameterErrorList {

	/**
	 * Stays empty when the value is valid, so hasErrors is false.
	 */
	private final List<ParameterError> errorList = new ArrayList<ParameterError>();

	/**
	 * @param parameter
	 *            the parameter, or null for errors of a whole form
	 * @param value
	 *            the value the errors are about
	 */
	public ParameterErrorList(IParameter<?> parameter, Object value) {
	}

	public void addError(ParameterError error) {
		errorList.add(error);
	}

	public List<ParameterError> getErrorList() {
		// The live list: ParameterErrors appends to it directly.
		return errorList;
	}

	public boolean hasErrors() {
		return !errorList.isEmpty();
	}

}
