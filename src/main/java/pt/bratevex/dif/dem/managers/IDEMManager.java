package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * Gives the registered entities of the DEM. IDs are compared ignoring case.
 */
public interface IDEMManager {

	/**
	 * Returns null for a null ID or an unknown ID.
	 */
	public IApplication getApplication(String applicationID);

	public IService getService(String serviceID);

	/**
	 * @return the stage, or null when no stage has that ID
	 */
	public IStage getStage(String stageID);
}
