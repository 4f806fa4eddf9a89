/*
 * Answers the server manager's questions about this server from static configuration and system
 * lookups, reading each value when asked; it also builds a plain HTTP URL from parts it is given.
 */
package pt.bratevex.dif.presentation.servermanager;

import java.net.SocketException;
import java.net.UnknownHostException;

import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.servermanager.IServerManagerCommunicator;
import pt.bratevex.dif.servermanager.ServerManagerException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.system.SystemUtils;
import pt.bratevex.utils.config.AbstractConfigurationsImpl;

public class ServerManagerCommunicatorRESTImpl implements IServerManagerCommunicator {

	@Override
	public boolean allowServerCommunication() {
		// Communication is allowed only when the startup configuration is not in replica mode.
		return !DIFStartupConfiguration.getReplicaMode();
	}

	@Override
	public String getCurrentServerBaseURL() {
		return HTTPControllerConfiguration.getInstance().getServerBaseURL();
	}

	@Override
	public String getCurrentServerContextRoot() {
		return AbstractConfigurationsImpl.generalConfigurationPrefix;
	}

	@Override
	public String getCurrentServerIPAddress() throws ServerManagerException {
		// Both lookup failures are wrapped in ServerManagerException, so callers handle a single
		// checked type.
		try {
			return SystemUtils.getServerIP();
		} catch(UnknownHostException e) {
			throw new ServerManagerException(e);
		} catch(SocketException e) {
			throw new ServerManagerException(e);
		}
	}

	public String getServerURL(String currentServerIPAddress, String currentServerCommunicationPort, String currentServerContextRoot) {
		return "http://" + currentServerIPAddress + ":" + currentServerCommunicationPort + "/" + currentServerContextRoot;
	}

}
