package pt.bratevex.dif.dem.objects.parameters.constraints;

/**
 * A form input that a constraint validates on the client side.
 */
public interface IInputDefinition {

	/**
	 * Used as the HTML element ID in generated client-side checks.
	 */
	public String getId();

}
