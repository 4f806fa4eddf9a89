/*
 * Implements the "required" constraint: a value passes when present and, for strings, not blank.
 * It takes no configuration, has no message placeholders, reports MISSING rather than CONSTRAINT
 * and accepts parameters of any class.
 */
package pt.bratevex.dif.dem.objects.parameters.constraints.impl;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.constraints.AbstractParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.constraints.IInputDefinition;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.utils.common.StringUtils;

/**
 * The "required" constraint: the parameter must have a value.
 */
public class ParameterConstraintRequiredImpl extends AbstractParameterConstraint {

	public void configureConstraint(String configurationString) {
		// No configuration: the constraint is the word "required"
	}

	protected Map<String, String> getErrorMessageValues(boolean parseValues) {
		return new HashMap<String, String>();
	}

	@Override
	public ParameterErrorType getErrorType() {
		// Lets callers tell an absent value from one that breaks a rule.
		return ParameterErrorType.MISSING;
	}

	public String getJavaScriptValidationCondition(IInputDefinition inputDefinition) {
		if (inputDefinition == null) {
			return "true";
		}
		// Produces a browser check that the input with this ID is not empty; with no input it
		// always passes.
		return "(document.getElementById('" + inputDefinition.getId() + "').value != '')";
	}

	public boolean isSupportedClass(Class<?> clazz) {
		return true;
	}

	@Override
	public boolean validateConstraint(Object value, IStageInstance stageInstance) {
		// Any non-null object that is not a String passes; a String must be non-blank, so "  "
		// fails.
		return value != null && (!(value instanceof String) || StringUtils.isNotBlank((String) value));
	}

	public boolean validateConstraint(String value, IStageInstance stageInstance) {
		return StringUtils.isNotBlank(value);
	}
}
