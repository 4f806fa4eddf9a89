/*
 * IoC module that binds the framework's core service interfaces to their default implementations,
 * each as a singleton. DIFIoCRegistry runs configure once while it builds itself from every module
 * that java.util.ServiceLoader finds, so these bindings exist before any lookup. Another module
 * can replace any of them with an override binding. That clears the bindings already made for the
 * interface, and any later plain bindings of it are ignored.
 */
package pt.bratevex.dif.ioc;

import pt.bratevex.dif.controller.NavigationHistoryImpl;
import pt.bratevex.dif.controller.http.PresentationDIFInterceptor;
import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interceptors.IDIFInterpectorBeforeExecute;
import pt.bratevex.dif.controller.interfaces.INavigationHistory;
import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.managers.impl.AuthenticationManagerImpl;
import pt.bratevex.dif.controller.security.managers.impl.AuthorizationManagerFileImpl;
import pt.bratevex.dif.controller.security.managers.impl.IdentityManagerFileImpl;
import pt.bratevex.dif.controller.security.managers.impl.SessionManagerImpl;
import pt.bratevex.dif.dem.config.IDEMRegistrator;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IParameterManager;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.dem.managers.impl.MessageManagerImpl;
import pt.bratevex.dif.dem.managers.impl.ParameterManagerImpl;
import pt.bratevex.dif.features.themes.IThemeManager;
import pt.bratevex.dif.listeners.objects.ThemeManager;
import pt.bratevex.dif.presentation.renderers.impl.ViewRendererDocumentImpl;
import pt.bratevex.dif.presentation.renderers.impl.ViewRendererJSONImpl;
import pt.bratevex.dif.presentation.renderers.impl.ViewRendererJSPImpl;
import pt.bratevex.dif.presentation.renderers.interfaces.IViewServletRenderer;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryMemoryImpl;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.logging.ErrorLogManagerImpl;
import pt.bratevex.dif.utils.logging.IErrorLogManager;
import pt.bratevex.dif.utils.monitoring.DIFMonitoringControllerInterceptor;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.PropertiesConfigurationsImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Binds the framework core: configurations, managers, renderers, the theme manager and the
 * interceptors.
 */
public class CoreModule implements IIoCModule {

	/**
	 * This method only records bindings and creates nothing. The registry makes each instance by
	 * reflection on its first lookup and caches the singletons.
	 */
	@Override
	public void configure(IoCBinder binder) {
		// DIFGeneralConfigurationParameters and DIFStartupConfiguration fetch this binding from
		// the registry to read their settings. DIFInitializer also reads both of them through it.
		binder.bind(IConfigurations.class, PropertiesConfigurationsImpl.class).asSingleton();
		binder.bind(IIdentityManager.class, IdentityManagerFileImpl.class).asSingleton();
		binder.bind(IAuthenticationManager.class, AuthenticationManagerImpl.class).asSingleton();
		binder.bind(IAuthorizationManager.class, AuthorizationManagerFileImpl.class).asSingleton();
		binder.bind(ISessionManager.class, SessionManagerImpl.class).asSingleton();
		binder.bind(IDEMManager.class, DEMManagerImpl.class).asSingleton();
		// The same class also serves as the registrator that DIFInitializer passes to each
		// IEntityRegistration when it registers entities.
		binder.bind(IDEMRegistrator.class, DEMManagerImpl.class).asSingleton();
		binder.bind(IMessageManager.class, MessageManagerImpl.class).asSingleton();
		binder.bind(IParameterManager.class, ParameterManagerImpl.class).asSingleton();
		binder.bind(INavigationHistory.class, NavigationHistoryImpl.class).asSingleton();
		binder.bind(IErrorLogManager.class, ErrorLogManagerImpl.class).asSingleton();
		// The three renderers share one interface and differ only by id. HttpListener picks one by
		// the view's engine name, so these ids must match the engine names that views declare. A
		// lookup without an id returns the first binding, which here is the JSON renderer.
		binder.bind(IViewServletRenderer.class, ViewRendererJSONImpl.class).withId("json").asSingleton();
		binder.bind(IViewServletRenderer.class, ViewRendererDocumentImpl.class).withId("docs").asSingleton();
		binder.bind(IViewServletRenderer.class, ViewRendererJSPImpl.class).withId("jsp").asSingleton();
		binder.bind(IThemeManager.class, ThemeManager.class).asSingleton();
		binder.bind(IDIFInterpectorBeforeExecute.class, PresentationDIFInterceptor.class).asSingleton();
		binder.bind(IDIFInterceptorDispatcher.class, DIFMonitoringControllerInterceptor.class).asSingleton();
		binder.bind(IDocumentRepositoryManager.class, DocumentRepositoryMemoryImpl.class).asSingleton();
		binder.bind(IDatabaseVersion.class, DefaultDatabaseVersion.class).asSingleton();
	}

}
