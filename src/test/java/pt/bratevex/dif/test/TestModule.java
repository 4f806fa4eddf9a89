/*
 * Binds the test application's entity registration and asset provider into the IoC binder under
 * the fixed ids TestEntities and TestAssets. The nested TestEntities makes a single call that
 * points the meta-model registrator at the stages package.
 */
package pt.bratevex.dif.test;

import pt.bratevex.dif.dem.config.IDEMRegistrator;
import pt.bratevex.dif.dem.config.IEntityRegistration;
import pt.bratevex.dif.presentation.assets.IAssetProvider;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * The test application's module: registers its stages, as an application registers its own.
 */
public class TestModule implements IIoCModule {

	public static class TestEntities implements IEntityRegistration {

		public void registerEntitys(IDEMRegistrator registrator) {
			// The package is given as a string, so it must be kept in step with the real package
			// of the stage classes if they move.
			registrator.registerMetaModelPackage("pt.bratevex.dif.test.stages");
		}
	}

	public void configure(IoCBinder binder) {
		binder.bind(IEntityRegistration.class, TestEntities.class).withId("TestEntities");
		binder.bind(IAssetProvider.class, TestAssetProvider.class).withId("TestAssets");
	}
}
