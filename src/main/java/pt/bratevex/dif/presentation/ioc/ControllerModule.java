/*
 * Registers the controller bindings with the IoC binder: the IChAL, dispatcher and dispatcher
 * error handler interfaces each map to an HTTP implementation under the id "http", the API
 * interface maps to the presentation API, and the server manager communicator maps to the REST
 * implementation.
 */
package pt.bratevex.dif.presentation.ioc;

import pt.bratevex.dif.controller.http.ChALHTTPImpl;
import pt.bratevex.dif.controller.http.DIFPresentationAPI;
import pt.bratevex.dif.controller.http.DispatcherErrorHandlerHTTPImpl;
import pt.bratevex.dif.controller.http.DispatcherHTTPImpl;
import pt.bratevex.dif.controller.interfaces.IChAL;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDispatcherErrorHandler;
import pt.bratevex.dif.dem.interfaces.IDIFAPI;
import pt.bratevex.dif.presentation.servermanager.ServerManagerCommunicatorRESTImpl;
import pt.bratevex.dif.servermanager.IServerManagerCommunicator;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class ControllerModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IChAL.class, ChALHTTPImpl.class).withId("http").asSingleton();
		// Unlike the other two "http" bindings, the dispatcher is not marked asSingleton.
		binder.bind(IDIFDispatcher.class, DispatcherHTTPImpl.class).withId("http");
		binder.bind(IDispatcherErrorHandler.class, DispatcherErrorHandlerHTTPImpl.class).withId("http").asSingleton();
		// The id is the class's simple name, "DIFPresentationAPI".
		binder.bind(IDIFAPI.class, DIFPresentationAPI.class).withId(DIFPresentationAPI.class.getSimpleName());
		// This is the REST implementation in this package, bound as a singleton and flagged with
		// override().
		binder.bind(IServerManagerCommunicator.class, ServerManagerCommunicatorRESTImpl.class).override().asSingleton();
	}

}
