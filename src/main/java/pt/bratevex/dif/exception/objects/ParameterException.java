/*
 * Business exception for a misused parameter. Both constructors store the parameter's id in the
 * exception context under the key "Parameter".
 */
package pt.bratevex.dif.exception.objects;

import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.exception.BusinessException;

/**
 * A parameter was used in a way its type does not allow.
 */
public class ParameterException extends BusinessException {

	private static final long serialVersionUID = 4424683470118870395L;

	public ParameterException(String message, IParameter<?> parameter) {
		super(message);
		// A null parameter is allowed here. The context entry is still added, but with a null id,
		// so no NullPointerException is thrown.
		addToExceptionContext("Parameter", parameter == null ? null : parameter.getId());
	}

	public ParameterException(String message, Throwable cause, IParameter<?> parameter) {
		super(message, cause);
		addToExceptionContext("Parameter", parameter == null ? null : parameter.getId());
	}
}
