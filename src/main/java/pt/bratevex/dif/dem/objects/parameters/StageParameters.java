/*
 * Keeps a stage instance's parameters by ID, creating each by reflection and initializing it
 * before storing it.
 */
package pt.bratevex.dif.dem.objects.parameters;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.dem.objects.parameters.types.AbstractParameter;

/**
 * The parameters of a stage instance, by ID.
 */
public class StageParameters {

	/**
	 * Insertion-ordered, so getParameters yields fields in declaration order; reusing an ID
	 * replaces the parameter but keeps its original position.
	 */
	private final Map<String, IParameter<?>> parameters = new LinkedHashMap<String, IParameter<?>>();

	/**
	 * Adds a parameter of the given type (an AbstractParameter subclass).
	 */
	public IParameter<?> addStageParameter(Class<?> parameterClass, String id, ParameterScope scope, String defaultValue, String constraints) {
		try {
			// parameterClass needs a public no-argument constructor and must extend
			// AbstractParameter, else the cast throws ClassCastException, which is not caught
			// here.
			AbstractParameter<?> parameter = (AbstractParameter<?>) parameterClass.getDeclaredConstructor().newInstance();
			parameter.initialize(id, scope, defaultValue, constraints);
			parameters.put(id, parameter);
			return parameter;
		} catch (ReflectiveOperationException e) {
			// Reflection failures surface as unchecked IllegalArgumentException.
			throw new IllegalArgumentException("Could not make a parameter of " + parameterClass, e);
		}
	}

	public IParameter<?> getParameter(String id) {
		return parameters.get(id);
	}

	public Collection<IParameter<?>> getParameters() {
		return parameters.values();
	}
}
