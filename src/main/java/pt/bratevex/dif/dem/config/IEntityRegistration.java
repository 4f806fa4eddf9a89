package pt.bratevex.dif.dem.config;

/**
 * A module's entry point for registering its entities, called once at startup.
 */
public interface IEntityRegistration {

	/**
	 * Called once at startup. It registers the module's entities through the given registrator.
	 */
	public void registerEntitys(IDEMRegistrator registrator);

}
