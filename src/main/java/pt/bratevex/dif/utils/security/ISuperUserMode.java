package pt.bratevex.dif.utils.security;

/**
 * The super user mode: the "super" page leads to its activation stage.
 */
public interface ISuperUserMode {

	public String getActivationStage();

}
