package pt.bratevex.dif.utils.system;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Facts about the machine the server runs on.
 */
public class SystemUtils {

	/**
	 * @return the IP address of the local host
	 * @throws SocketException
	 *             declared for implementations that inspect the network interfaces
	 */
	public static String getServerIP() throws UnknownHostException, SocketException {
		// The address the local host name resolves to, which can be a loopback address.
		return InetAddress.getLocalHost().getHostAddress();
	}
}
