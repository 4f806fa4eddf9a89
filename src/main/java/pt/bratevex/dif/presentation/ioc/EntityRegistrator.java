/*
 * Implements the entity registration hook by handing the registrator a single meta-model package,
 * pt.bratevex.dif.presentation.entities.
 */
package pt.bratevex.dif.presentation.ioc;

import pt.bratevex.dif.dem.config.IDEMRegistrator;
import pt.bratevex.dif.dem.config.IEntityRegistration;

public class EntityRegistrator implements IEntityRegistration {

	@Override
	public void registerEntitys(IDEMRegistrator registrator) {
		registrator.registerMetaModelPackage("pt.bratevex.dif.presentation.entities");
	}

}
