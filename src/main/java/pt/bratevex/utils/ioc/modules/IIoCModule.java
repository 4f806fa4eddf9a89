package pt.bratevex.utils.ioc.modules;

/**
 * A module that binds interfaces to their implementations. Modules are found through
 * java.util.ServiceLoader (META-INF/services/pt.bratevex.utils.ioc.modules.IIoCModule).
 */
public interface IIoCModule {

	/**
	 * Called with the binder that collects this module's bindings; each bind call adds one.
	 */
	public void configure(IoCBinder binder);

}
