package pt.bratevex.dif.exception.controller;

import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.exception.BusinessException;

/**
 * A failure in the controller, tagged with the step of the request processing where it happened.
 * The message is exactly the given one; without one it is the cause's description, or the step
 * when there is no cause either, so it is never null.
 */
public class ControllerException extends BusinessException {

	private static final long				serialVersionUID	= 1L;

	private final ControllerExecutionStep	step;

	public ControllerException(ControllerExecutionStep step, String message) {
		this(step, message, null);
	}

	public ControllerException(ControllerExecutionStep step, String message, Throwable cause) {
		super(message, cause);
		this.step = step;
		// The step is always the first context entry, so it is rendered before any entries added
		// later.
		addToExceptionContext("Controller Step", step);
	}

	public ControllerException(ControllerExecutionStep step, Throwable cause) {
		// A cause IOException("x") gives the message "java.io.IOException: x". Without a cause the
		// message is "Controller failure at step " followed by the step.
		this(step, cause != null ? cause.toString() : "Controller failure at step " + step, cause);
	}

	public ControllerExecutionStep getStep() {
		return step;
	}
}
