/*
 * Builds DIFIoCRegistry instances from lambda modules and checks how it resolves bindings. An
 * override binding hides plain bindings of the same interface, whether they were added before or
 * after it. Ids default to the implementation's simple name. Singletons return one instance while
 * other bindings return new ones, and constructor and field injection both get the bound
 * singleton. A private constructor still works, and an unbound interface gives null.
 */
package pt.bratevex.dif.ioc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.google.inject.Inject;

/**
 * The rules of the IoC registry: overrides whatever the module order, ids, singletons, injection.
 */
public class DIFIoCRegistryTest {

	public interface Service {
	}

	public static class First implements Service {
	}

	public static class Second implements Service {
	}

	public static class Overriding implements Service {
	}

	public static class Client {

		@Inject
		Service field;

		/**
		 * Set by the injected constructor; the test expects it to be the same instance as the
		 * injected field.
		 */
		final Service argument;

		@Inject
		Client(Service argument) {
			this.argument = argument;
		}
	}

	/**
	 * Has only a private constructor, yet the registry is expected to create it.
	 */
	public static class Hidden {

		private Hidden() {
		}
	}

	@Test
	void overrideReplacesEarlierAndLaterPlainBindings() {
		DIFIoCRegistry registry = new DIFIoCRegistry();
		registry.addModule(binder -> binder.bind(Service.class, First.class).withId("first"));
		registry.addModule(binder -> binder.bind(Service.class, Overriding.class).override().asSingleton());
		registry.addModule(binder -> binder.bind(Service.class, Second.class).withId("second"));
		assertInstanceOf(Overriding.class, registry.getImplementation(Service.class));
		assertEquals(1, registry.getImplementations(Service.class).size());
		// The overridden binding's id no longer resolves once the override hides it.
		assertNull(registry.getImplementation(Service.class, "first"));
		assertSame(registry.getImplementation(Service.class), registry.getImplementation(Service.class));
	}

	@Test
	void bindingsAreFoundByIdAndMadeWithTheirInjections() {
		DIFIoCRegistry registry = new DIFIoCRegistry();
		registry.addModule(binder -> {
			binder.bind(Service.class, First.class).withId("first").asSingleton();
			binder.bind(Service.class, Second.class);
			binder.bind(Client.class, Client.class);
			binder.bind(Hidden.class, Hidden.class);
		});
		assertInstanceOf(First.class, registry.getImplementation(Service.class));
		// No withId was called, so the id is the simple class name Second.
		assertInstanceOf(Second.class, registry.getImplementation(Service.class, "Second"));
		assertEquals(2, registry.getImplementationsMap(Service.class).size());
		// Not a singleton, so each lookup is expected to build a new instance.
		assertNotSame(registry.getImplementation(Service.class, "Second"), registry.getImplementation(Service.class, "Second"));
		Client client = registry.getImplementation(Client.class);
		assertSame(registry.getImplementation(Service.class), client.argument);
		assertSame(client.argument, client.field);
		assertInstanceOf(Hidden.class, registry.getImplementation(Hidden.class));
		assertNull(registry.getImplementation(Runnable.class));
	}
}
