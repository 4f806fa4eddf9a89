package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.objects.parameters.StageParameters;

/**
 * Makes the parameters of a stage.
 */
public interface IParameterManager {

	/**
	 * @return new parameter objects for each @Parameter of the stage
	 */
	public StageParameters getParameters(IStage stage);

}
