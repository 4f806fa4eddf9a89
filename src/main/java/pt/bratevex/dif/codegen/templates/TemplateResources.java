package pt.bratevex.dif.codegen.templates;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.EventType;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.utils.common.StringUtils;

/**
 * Helpers that generated code calls through getTemplateResources(), so that it names framework
 * types by strings only.
 */
public class TemplateResources {

	/**
	 * Holds no state, so one shared object serves all stages.
	 */
	public static final TemplateResources INSTANCE = new TemplateResources();

	/**
	 * Uses Enum.valueOf: an unknown name throws IllegalArgumentException and null throws
	 * NullPointerException.
	 */
	public EventType getEventType(String eventType) {
		return EventType.valueOf(eventType);
	}

	public ParameterScope getParameterScope(String parameterScope) {
		return ParameterScope.valueOf(parameterScope);
	}

	/**
	 * @return the request parameter as a string, or null
	 */
	public String getRequestParameter(IDIFContext context, String parameterName) {
		return StringUtils.toStringOrNull(context.getRequest().getParameter(parameterName));
	}
}
