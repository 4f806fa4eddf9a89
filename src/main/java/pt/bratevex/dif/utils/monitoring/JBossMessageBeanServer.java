/*
 * Lazily finds the first registered MBean server whose default domain is "jboss" and caches it.
 * The method is synchronized, so only one lookup runs at a time. If none matches it returns null,
 * and the search runs again on the next call.
 */
package pt.bratevex.dif.utils.monitoring;

import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class JBossMessageBeanServer {

	private static MBeanServer instance = null;

	public synchronized static MBeanServer getInstance() {
		
		if (instance == null) {
			Iterator beanServers = MBeanServerFactory.findMBeanServer(null).iterator();
			while (beanServers.hasNext()) {
				MBeanServer beanServer = (MBeanServer)beanServers.next();
				// The first server with the "jboss" default domain is used
				if ((beanServer.getDefaultDomain().equals("jboss"))) {
					instance = beanServer;
					break;
				}
			}
		}

		return instance;
	}		
}
