package pt.bratevex.dif.dem.objects;

/**
 * The kinds of event a stage can handle besides its execution.
 */
public enum EventType {
	/**
	 * Alphabetical order. Adding a constant shifts the ordinals of the ones after it.
	 */
	AJAX_REQUEST, DOCUMENT_TYPE, FORM_SUBMIT, FORM_SUBMIT_AJAX_REQUEST, FORM_SUBMIT_SAVE_ACTION, FORM_VALIDATION
}
