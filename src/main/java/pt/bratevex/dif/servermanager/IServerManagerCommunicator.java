/*
 * Contract for describing this server to the server manager. getServerURL takes an IP address, a
 * port and a context root, which the other getters supply.
 */
package pt.bratevex.dif.servermanager;

/**
 * Tells the server manager about this server.
 */
public interface IServerManagerCommunicator {

	public boolean allowServerCommunication();

	public String getCurrentServerBaseURL();

	public String getCurrentServerContextRoot();

	public String getCurrentServerIPAddress() throws ServerManagerException;

	public String getServerURL(String currentServerIPAddress, String currentServerCommunicationPort, String currentServerContextRoot);
}
