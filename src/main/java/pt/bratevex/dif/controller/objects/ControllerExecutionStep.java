package pt.bratevex.dif.controller.objects;

/**
 * The steps a request goes through in the controller: first the channel (ChAL), then the
 * dispatcher.
 */
public enum ControllerExecutionStep {
	/**
	 * Grouped by layer, not in run order: publishing needs the dispatcher's response.
	 */
	CHAL_VALIDATE_REQUEST,
	CHAL_TRANSLATE_REQUEST,
	CHAL_CLIENT_AGENT_IDENTIFICATION,
	CHAL_PUBLISH,
	DISPATCHER_STAGE_IDENTIFICATION,
	DISPATCHER_AUTHENTICATION,
	DISPATCHER_AUTHORIZATION,
	DISPATCHER_PARAMETERS,
	DISPATCHER_EXECUTE_STAGE,
	DISPATCHER_CLEANUP
}
