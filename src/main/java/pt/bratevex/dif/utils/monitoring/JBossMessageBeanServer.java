package pt.bratevex.dif.utils.monitoring;

import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class JBossMessageBeanServer {

	private static MBeanServer instance = null;

	/**
	 * Synchronized so concurrent first calls do not race on the lazy lookup.
	 */
	public synchronized static MBeanServer getInstance() {
		
		// If no "jboss" server is found, null is returned and the search runs again on the next
		// call.
		if (instance == null) {
			Iterator beanServer = MBeanServerFactory.findMBeanServer(null).iterator();
			while (beanServer.hasNext()) {
				MBeanServer beanServ = (MBeanServer)beanServer.next();
				// The first server with the "jboss" default domain is used
				if ((beanServ.getDefaultDomain().equals("jboss"))) {
					instance = beanServ;
					break;
				}
			}
		}

		return instance;
	}		
}
