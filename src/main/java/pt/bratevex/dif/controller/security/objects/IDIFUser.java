package pt.bratevex.dif.controller.security.objects;

import java.util.Set;

import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * A user known to the identity manager.
 */
public interface IDIFUser {

	/**
	 * @return true when the stage is public or the user is in one of the groups it is open to
	 */
	public boolean canAccess(IStage stage);

	/**
	 * Declared to throw. AuthorizationManagerFileImpl denies access when the groups cannot be
	 * read.
	 */
	public Set<String> getGroupIDs() throws IdentityManagerException;

	public String getID();

	public String getName();
}
