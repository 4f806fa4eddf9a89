/*
 * Holds one validation failure of a parameter: its display message and error kind.
 */
package pt.bratevex.dif.dem.objects.parameters.errors;

/**
 * One error of a parameter's value.
 */
public class ParameterError {

	private final ParameterErrorType errorType;
	private final String message;

	public ParameterError(String message, ParameterErrorType errorType) {
		this.message = message;
		this.errorType = errorType;
	}

	public ParameterErrorType getErrorType() {
		return errorType;
	}

	public String getMessage() {
		return message;
	}
}
