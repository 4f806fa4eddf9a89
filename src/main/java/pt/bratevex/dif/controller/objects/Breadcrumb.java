package pt.bratevex.dif.controller.objects;

/**
 * A stage that the session visited, with the parameters it was called with.
 */
public class Breadcrumb {

	/**
	 * Both fields are final, so a breadcrumb cannot change once it is in a history.
	 */
	private final String parameterPassed;
	private final String stageID;

	/**
	 * Either value may be null; nothing is checked.
	 */
	public Breadcrumb(String stageID, String parameterPassed) {
		this.stageID = stageID;
		this.parameterPassed = parameterPassed;
	}

	/**
	 * @return the parameters as a query string ("a=1&amp;b=2")
	 */
	public String getParameterPassed() {
		return parameterPassed;
	}

	public String getStageID() {
		return stageID;
	}
}
