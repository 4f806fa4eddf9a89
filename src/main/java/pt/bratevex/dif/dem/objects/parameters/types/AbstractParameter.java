/*
 * Base of all parameter types: holds the ID, scope, default, form link, current value and parsed
 * constraints. initialize must run first to set these up. refreshParameterValue reads the request
 * value, falling back to the default, and routes it to setValue or setValueFromString depending on
 * its runtime class. setValue stores the value and collects one error per failing constraint,
 * skipping validation for a parameter tied to a form that was not submitted.
 */
package pt.bratevex.dif.dem.objects.parameters.types;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.constraints.AbstractParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Holds a parameter's value and validates it against the parameter's constraints.
 */
public abstract class AbstractParameter<T> implements IParameter<T> {

	/**
	 * Checked in list order: declared constraints first, then the automatic ones.
	 */
	private final List<AbstractParameterConstraint> constraints = new ArrayList<AbstractParameterConstraint>();
	private String defaultValue;
	private String formLinked;
	private String id;
	private ParameterScope scope = ParameterScope.REQUEST;
	private T value;

	private void addConstraints(String definitions) {
		if (StringUtils.isNotBlank(definitions)) {
			for (String definition : definitions.split(",")) {
				// "required, ,foo" keeps only "required": blank pieces and unknown IDs give null
				// and are dropped.
				AbstractParameterConstraint constraint = StringUtils.isBlank(definition) ? null : AbstractParameterConstraint.create(definition);
				if (constraint != null) {
					constraints.add(constraint);
				}
			}
		}
	}

	/**
	 * @return the constraints every parameter of this type gets, or null
	 */
	protected String automaticConstraints() {
		// Subclasses return a definition string here to add constraints to every instance.
		return null;
	}

	public String getFormLinked() {
		return formLinked;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the messages of the parameters (the "Parameters" list)
	 */
	public MessageList getMessages() {
		return DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class).getMessageList("Parameters");
	}

	public ParameterScope getScope() {
		return scope;
	}

	public abstract List<String> getSupportedClasses();

	public Object getValue(IDIFContext context) {
		return value;
	}

	public boolean hasValue() {
		return value != null;
	}

	/**
	 * @param defaultValue the value the parameter takes when the request has none, or null
	 */
	public void initialize(String id, ParameterScope scope, String defaultValue, String constraintDefinitions) {
		this.id = id;
		this.defaultValue = defaultValue;
		// A null scope falls back to REQUEST.
		this.scope = scope == null ? ParameterScope.REQUEST : scope;
		addConstraints(constraintDefinitions);
		addConstraints(automaticConstraints());
	}

	public abstract boolean isStringSetterSupported();

	@SuppressWarnings("unchecked")
	public ParameterErrorList refreshParameterValue(IStageInstance stageInstance) throws ConfigurationException, ParameterException {
		// The request value wins; the default applies only when the request has none.
		Object requestValue = stageInstance.getContext().getRequest().getParameter(id);
		if (requestValue == null) {
			requestValue = defaultValue;
		}
		if (requestValue == null) {
			return setValue(null, stageInstance, true);
		} else if (getSupportedClasses().contains(requestValue.getClass().getCanonicalName())) {
			return setValue((T) requestValue, stageInstance, true);
		} else {
			return setValueFromString(requestValue.toString(), stageInstance, true);
		}
	}

	public IParameter<T> setFormLinked(String formName) {
		this.formLinked = formName;
		return this;
	}

	public ParameterErrorList setValue(T value, IStageInstance stageInstance) throws ParameterException {
		return setValue(value, stageInstance, false);
	}

	/**
	 * Sets the value and validates it. A parameter linked to a form is validated only when that form
	 * is the one submitted.
	 */
	public ParameterErrorList setValue(T value, IStageInstance stageInstance, boolean initializationInProgress) throws ParameterException {
		// Stored before the form check, so a value is kept even when validation is skipped.
		this.value = value;
		ParameterErrorList errors = new ParameterErrorList(this, value);
		IDIFContext context = stageInstance.getContext();
		// "_formsubmitname" names the form submitted in this request; parameters of other forms
		// return an empty error list.
		if (formLinked != null && !formLinked.equals(context.getRequest().getParameter("_formsubmitname"))) {
			return errors;
		}
		try {
			// No early exit: every failing constraint contributes its own error.
			for (AbstractParameterConstraint constraint : constraints) {
				if (!constraint.validateConstraint(value, stageInstance)) {
					errors.addError(new ParameterError(constraint.getErrorMessage(context.getLanguage()), constraint.getErrorType()));
				}
			}
		} catch (ConfigurationException e) {
			// The checked configuration failure is rethrown as a ParameterException that names
			// this parameter.
			throw new ParameterException("Could not validate the parameter", e, this);
		}
		return errors;
	}
}
