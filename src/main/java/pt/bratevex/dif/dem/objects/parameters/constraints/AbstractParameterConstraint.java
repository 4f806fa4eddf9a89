/*
 * Base of parameter constraints and a small registry mapping constraint IDs to classes. create
 * parses the ID from a definition, instantiates the class reflectively, records the ID and lets
 * the subclass read its settings from the whole definition. Validation goes through
 * validateConstraint, and getErrorMessage builds a localized message from the "Parameters" list
 * with placeholders filled from getErrorMessageValues.
 */
package pt.bratevex.dif.dem.objects.parameters.constraints;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.parameters.constraints.impl.ParameterConstraintMaxFileSizeImpl;
import pt.bratevex.dif.dem.objects.parameters.constraints.impl.ParameterConstraintRequiredImpl;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * A rule a parameter's value must follow, made from a definition such as "required" or
 * "maxfilesize=512". Its error message is the message "constraint.&lt;ID&gt;" of the "Parameters"
 * list, where "${name}" stands for the values getErrorMessageValues gives.
 */
public abstract class AbstractParameterConstraint {

	/**
	 * Keys are the lower-case IDs accepted in definitions; adding a constraint type means adding
	 * its class here.
	 */
	private static final Map<String, Class<? extends AbstractParameterConstraint>> CONSTRAINTS = new HashMap<String, Class<? extends AbstractParameterConstraint>>();

	static {
		CONSTRAINTS.put("required", ParameterConstraintRequiredImpl.class);
		CONSTRAINTS.put("maxfilesize", ParameterConstraintMaxFileSizeImpl.class);
	}

	/**
	 * @return the constraint for the definition, or null when no constraint has its ID
	 */
	public static AbstractParameterConstraint create(String definition) {
		// " MaxFileSize=512 " yields ID "maxfilesize"; a definition without "=" is all ID.
		String constraintID = (definition.contains("=") ? definition.substring(0, definition.indexOf('=')) : definition).trim().toLowerCase();
		Class<? extends AbstractParameterConstraint> clazz = CONSTRAINTS.get(constraintID);
		if (clazz == null) {
			return null;
		}
		try {
			AbstractParameterConstraint constraint = clazz.getDeclaredConstructor().newInstance();
			// Set before configureConstraint so a subclass can already use getConstraintID while
			// configuring.
			constraint.constraintID = constraintID;
			// The subclass gets the full trimmed definition, "MaxFileSize=512", not just the value
			// part.
			constraint.configureConstraint(definition.trim());
			return constraint;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private String constraintID;

	public abstract void configureConstraint(String configurationString);

	public String getConstraintID() {
		return constraintID;
	}

	public String getErrorMessage(String language) {
		String message = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class).getMessageList("Parameters").getMessages(language)
				.get("constraint." + constraintID);
		// Without a translation the raw ID, such as "required", serves as the message.
		if (message == null) {
			message = constraintID;
		}
		// Each "${name}" is replaced by its value; placeholders with no value stay as written.
		for (Map.Entry<String, String> value : getErrorMessageValues(true).entrySet()) {
			message = message.replace("${" + value.getKey() + "}", value.getValue());
		}
		return message;
	}

	protected abstract Map<String, String> getErrorMessageValues(boolean parseValues);

	public ParameterErrorType getErrorType() {
		return ParameterErrorType.CONSTRAINT;
	}

	public abstract String getJavaScriptValidationCondition(IInputDefinition inputDefinition);

	public abstract boolean isSupportedClass(Class<?> clazz);

	/**
	 * Non-string values are checked through their toString form; null stays null.
	 */
	public boolean validateConstraint(Object value, IStageInstance stageInstance) throws ConfigurationException {
		return validateConstraint(value == null ? null : value.toString(), stageInstance);
	}

	public abstract boolean validateConstraint(String value, IStageInstance stageInstance);
}
