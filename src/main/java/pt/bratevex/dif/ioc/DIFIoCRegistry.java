package pt.bratevex.dif.ioc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.google.inject.Inject;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;
import pt.bratevex.utils.ioc.modules.IoCBinder.Binding;

/**
 * The IoC registry. It is built once from every module that java.util.ServiceLoader finds, and
 * makes implementations by reflection: the constructor annotated with @Inject gets its arguments
 * from the registry, otherwise the no-argument constructor is used (even a private one); fields
 * annotated with @Inject are filled from the registry.
 */
public class DIFIoCRegistry {

	/**
	 * Not volatile; it is read and written only inside the synchronized getRegistry, which get
	 * also goes through.
	 */
	private static DIFIoCRegistry registry = null;

	public static <T> T get(Class<T> type) {
		return getRegistry().getImplementation(type);
	}

	public static synchronized DIFIoCRegistry getRegistry() {
		if (registry == null) {
			// The registry is built in a local and published only after every module is added, so
			// no caller sees a half-filled registry. If a module throws, registry stays null and
			// the next call starts over.
			DIFIoCRegistry newRegistry = new DIFIoCRegistry();
			for (IIoCModule module : ServiceLoader.load(IIoCModule.class, DIFIoCRegistry.class.getClassLoader())) {
				newRegistry.addModule(module);
			}
			registry = newRegistry;
		}
		return registry;
	}

	/**
	 * Bindings are kept per interface, by id, in the order added. A repeated id replaces the
	 * earlier binding but keeps its original position.
	 */
	private final Map<Class<?>, LinkedHashMap<String, Binding>> bindings = new HashMap<Class<?>, LinkedHashMap<String, Binding>>();

	/**
	 * Singletons are cached per binding (the map key), not per implementation class.
	 */
	private final Map<Binding, Object> singletons = new HashMap<Binding, Object>();

	/**
	 * Adds the bindings of a module. An override binding replaces the bindings already made for its
	 * interface, and later plain bindings of that interface are ignored.
	 */
	public synchronized void addModule(IIoCModule module) {
		IoCBinder binder = new IoCBinder();
		module.configure(binder);
		for (Binding binding : binder.getBindings()) {
			LinkedHashMap<String, Binding> typeBindings = bindings.get(binding.getType());
			if (typeBindings == null) {
				typeBindings = new LinkedHashMap<String, Binding>();
				bindings.put(binding.getType(), typeBindings);
			}
			// This is checked before clearing, so a later override still replaces an earlier
			// override.
			boolean overridden = false;
			for (Binding existing : typeBindings.values()) {
				overridden |= existing.isOverride();
			}
			if (binding.isOverride()) {
				typeBindings.clear();
			} else if (overridden) {
				continue;
			}
			typeBindings.put(binding.getId(), binding);
		}
	}

	/**
	 * Returns the first implementation bound to the interface, or null when none is bound.
	 */
	public <T> T getImplementation(Class<T> type) {
		LinkedHashMap<String, Binding> typeBindings = bindings.get(type);
		if (typeBindings == null || typeBindings.isEmpty()) {
			return null;
		}
		// Returns the first binding in insertion order, so among plain bindings the earliest added
		// module wins.
		return getInstance(type, typeBindings.values().iterator().next());
	}

	/**
	 * Returns the implementation bound under the given id, or null.
	 */
	public <T> T getImplementation(Class<T> type, String id) {
		LinkedHashMap<String, Binding> typeBindings = bindings.get(type);
		if (typeBindings == null || typeBindings.get(id) == null) {
			return null;
		}
		return getInstance(type, typeBindings.get(id));
	}

	public <T> List<T> getImplementations(Class<T> type) {
		return new ArrayList<T>(getImplementationsMap(type).values());
	}

	public <T> Map<String, T> getImplementationsMap(Class<T> type) {
		Map<String, T> result = new LinkedHashMap<String, T>();
		LinkedHashMap<String, Binding> typeBindings = bindings.get(type);
		if (typeBindings != null) {
			for (Binding binding : typeBindings.values()) {
				result.put(binding.getId(), getInstance(type, binding));
			}
		}
		return result;
	}

	private <T> T getInstance(Class<T> type, Binding binding) {
		if (!binding.isSingleton()) {
			return type.cast(newInstance(binding.getImplementation()));
		}
		// Locked so two threads cannot both create the same singleton. The lock is reentrant, so
		// dependencies created inside newInstance can take it again.
		synchronized (singletons) {
			Object instance = singletons.get(binding);
			if (instance == null) {
				instance = newInstance(binding.getImplementation());
				singletons.put(binding, instance);
			}
			return type.cast(instance);
		}
	}

	/**
	 * Fills the fields annotated with @Inject of the given object from the registry.
	 */
	public void injectMembers(Object object) {
		try {
			// Walks up the superclasses, so inherited @Inject fields are filled too.
			for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
				for (Field field : clazz.getDeclaredFields()) {
					if (field.isAnnotationPresent(Inject.class) && !Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						// A field whose type has no binding gets null, replacing any value it was
						// initialized with.
						field.set(object, getImplementation(field.getType()));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object newInstance(Class<?> clazz) {
		try {
			Constructor<?> constructor = null;
			for (Constructor<?> candidate : clazz.getDeclaredConstructors()) {
				// With more than one @Inject constructor, the last one that
				// getDeclaredConstructors lists is used.
				if (candidate.isAnnotationPresent(Inject.class)) {
					constructor = candidate;
				}
			}
			Object[] arguments = new Object[0];
			if (constructor == null) {
				constructor = clazz.getDeclaredConstructor();
			} else {
				Class<?>[] parameterTypes = constructor.getParameterTypes();
				arguments = new Object[parameterTypes.length];
				for (int i = 0; i < parameterTypes.length; i++) {
					// Each argument is resolved by parameter type alone, taking the first binding;
					// an unbound type is passed as null.
					arguments[i] = getImplementation(parameterTypes[i]);
				}
			}
			constructor.setAccessible(true);
			Object instance = constructor.newInstance(arguments);
			// Fields are filled after the constructor returns, so they are still null while the
			// constructor runs.
			injectMembers(instance);
			return instance;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create " + clazz.getName(), e);
		}
	}
}
