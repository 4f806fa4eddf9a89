/*
 * Builds a stage's StageParameters by reflecting over its parameter fields, choosing a parameter
 * type from each field's Java type. Every parameter is registered under the field name with
 * request scope, no default value and the constraint string of its @Parameter annotation.
 */
package pt.bratevex.dif.dem.managers.impl;

import java.lang.reflect.Field;

import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IParameterManager;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.StageParameters;
import pt.bratevex.dif.dem.objects.parameters.types.DocumentParameter;
import pt.bratevex.dif.dem.objects.parameters.types.StringArrayParameter;
import pt.bratevex.dif.dem.objects.parameters.types.StringParameter;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;

/**
 * Makes a stage's parameters from its @Parameter fields: a DocumentRepositoryEntry field gets a
 * DocumentParameter, a String[] field a StringArrayParameter and any other field a StringParameter.
 */
public class ParameterManagerImpl implements IParameterManager {

	public StageParameters getParameters(IStage stage) {
		StageParameters parameters = new StageParameters();
		for (Field field : stage.getParameterFields()) {
			Class<?> parameterClass = StringParameter.class;
			// Checked before String[] so a field of any DocumentRepositoryEntry subtype also
			// becomes a DocumentParameter; the String[] test needs that exact type.
			if (DocumentRepositoryEntry.class.isAssignableFrom(field.getType())) {
				parameterClass = DocumentParameter.class;
			} else if (field.getType() == String[].class) {
				parameterClass = StringArrayParameter.class;
			}
			// Each field is expected to carry @Parameter, since its constraints string is read
			// without a null check.
			parameters.addStageParameter(parameterClass, field.getName(), ParameterScope.REQUEST, null, field.getAnnotation(Parameter.class).constraints());
		}
		return parameters;
	}
}
