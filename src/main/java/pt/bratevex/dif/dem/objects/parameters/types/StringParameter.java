/*
 * Implements a parameter whose value is a String, accepting String values directly. Text input
 * needs no conversion, so setValueFromString passes the string straight to setValue.
 */
package pt.bratevex.dif.dem.objects.parameters.types;

import java.util.Collections;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.exception.objects.ParameterException;

/**
 * A parameter whose value is a string.
 */
public class StringParameter extends AbstractParameter<String> {

	public List<String> getSupportedClasses() {
		// A one-element list, so only java.lang.String values skip the text path in
		// refreshParameterValue.
		return Collections.singletonList(String.class.getCanonicalName());
	}

	@Override
	public String getValueAsString(IDIFContext context) {
		return (String) getValue(context);
	}

	public boolean isStringSetterSupported() {
		return true;
	}

	public ParameterErrorList setValueFromString(String value, IStageInstance stageInstance, boolean initializationInProgress) {
		try {
			return setValue(value, stageInstance, initializationInProgress);
		} catch (ParameterException e) {
			// Rethrown unchecked because this method's signature declares no ParameterException.
			throw new IllegalStateException(e);
		}
	}
}
