package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameter errors of a stage instance, by parameter ID.
 */
public class ParameterErrors {

	private final Map<String, ParameterErrorList> errors = new LinkedHashMap<String, ParameterErrorList>();

	/**
	 * Adds the errors of a parameter; a list without errors is ignored.
	 */
	public void addParameterErrors(String parameterID, ParameterErrorList errorList) {
		// A null or empty list adds no entry, so hasErrors means at least one real error.
		if (errorList != null && errorList.hasErrors()) {
			if (errors.containsKey(parameterID)) {
				// Later errors for the same ID are appended to the first list stored, which
				// changes that list.
				errors.get(parameterID).getErrorList().addAll(errorList.getErrorList());
			} else {
				errors.put(parameterID, errorList);
			}
		}
	}

	public Map<String, ParameterErrorList> getAllParameterErrors() {
		return errors;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}
}
