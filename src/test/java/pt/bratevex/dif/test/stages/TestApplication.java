package pt.bratevex.dif.test.stages;

import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

/**
 * The test application; its service is the nested class.
 */
@ApplicationDefinition(id = "testapp", name = "Test application")
public class TestApplication {

	/**
	 * "testservice" is the service named by every test stage's StageDefinition.
	 */
	@ServiceDefinition(id = "testservice", name = "Test service", application = "testapp")
	public static class TestService {
	}
}
