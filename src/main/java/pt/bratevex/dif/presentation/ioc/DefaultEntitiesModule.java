/*
 * Binds IEntityRegistration to EntityRegistrator as a singleton under the id
 * "DIFPresentationEntities", the registrator that names the presentation entities package.
 */
package pt.bratevex.dif.presentation.ioc;

import pt.bratevex.dif.dem.config.IEntityRegistration;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class DefaultEntitiesModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IEntityRegistration.class, EntityRegistrator.class)
			.withId("DIFPresentationEntities")
			.asSingleton();
	}

}
