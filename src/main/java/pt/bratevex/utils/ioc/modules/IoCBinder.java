package pt.bratevex.utils.ioc.modules;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the bindings that the modules declare.
 */
public class IoCBinder {

	/**
	 * One binding of an interface to an implementation class.
	 */
	public static class Binding {

		private final Class<?> implementation;
		private final Class<?> type;
		private String id;
		private boolean override = false;
		private boolean singleton = false;

		Binding(Class<?> type, Class<?> implementation) {
			this.type = type;
			this.implementation = implementation;
			// The default id is the simple class name, e.g. "Second", which the registry test
			// looks up.
			this.id = implementation.getSimpleName();
		}

		/**
		 * Each setter returns this, so calls chain as in bind(...).withId(...).asSingleton().
		 */
		public Binding asSingleton() {
			this.singleton = true;
			return this;
		}

		public Class<?> getImplementation() {
			return implementation;
		}

		public String getId() {
			return id;
		}

		public Class<?> getType() {
			return type;
		}

		public boolean isOverride() {
			return override;
		}

		public boolean isSingleton() {
			return singleton;
		}

		/**
		 * Replaces every other binding of the same interface, whatever the order of the modules.
		 */
		public Binding override() {
			this.override = true;
			return this;
		}

		public Binding withId(String id) {
			this.id = id;
			return this;
		}
	}

	private final List<Binding> bindings = new ArrayList<Binding>();

	public <T> Binding bind(Class<T> type, Class<? extends T> implementation) {
		Binding binding = new Binding(type, implementation);
		// Kept in declaration order; override lets a binding win regardless of that order.
		bindings.add(binding);
		return binding;
	}

	public List<Binding> getBindings() {
		// The live list, not a copy.
		return bindings;
	}
}
