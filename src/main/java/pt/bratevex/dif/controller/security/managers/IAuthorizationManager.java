package pt.bratevex.dif.controller.security.managers;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * Tells who may access each stage.
 */
public interface IAuthorizationManager {

	/**
	 * Access is judged per user and per stage.
	 */
	public boolean hasAccessUser(IDIFUser user, IStage stage);
}
