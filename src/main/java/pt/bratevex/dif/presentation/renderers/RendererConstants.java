/*
 * Holds renderer constants: a default charset name and a response-charset key.
 */
package pt.bratevex.dif.presentation.renderers;

public class RendererConstants {
	public static final String DEFAULT_CHARSET         = "ISO-8859-1";
	public static final String MAIN_RESPONSE_CHARSET   = "mainResponseCharset";
}
