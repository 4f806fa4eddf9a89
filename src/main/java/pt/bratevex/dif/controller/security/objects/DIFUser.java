/*
 * Holds a user's ID, display name and group IDs as the identity manager gives them. It answers
 * stage access by handing itself to the authorization manager in the IoC registry.
 */
package pt.bratevex.dif.controller.security.objects;

import java.util.Set;

import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * A user read by the identity manager.
 */
public class DIFUser implements IDIFUser {

	private final Set<String> groupIDs;
	private final String id;
	private final String name;

	public DIFUser(String id, String name, Set<String> groupIDs) {
		this.id = id;
		this.name = name;
		this.groupIDs = groupIDs;
	}

	public boolean canAccess(IStage stage) {
		// The authorization manager is looked up in the registry on every call, not kept in a
		// field.
		return DIFIoCRegistry.getRegistry().getImplementation(IAuthorizationManager.class).hasAccessUser(this, stage);
	}

	public Set<String> getGroupIDs() {
		return groupIDs;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return id;
	}
}
