/*
 * Prepares presentation-layer state at framework start: the audit context gets the application tag
 * and a fixed framework user for the calling thread, then the theme manager singleton is loaded,
 * with order 1.
 */
package pt.bratevex.dif.controller.http;

import java.io.IOException;

import pt.bratevex.dif.dem.interfaces.IDIFAPI;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.listeners.objects.ThemeManager;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.AuditContext;

public class DIFPresentationAPI implements IDIFAPI {

	@Override
	public void initialize() throws InternalFrameworkException {

		AuditContext.setAppName(HttpUtils.getApplicationTag());

		AuditContext.setUserForCurrentThread("\u00abDIF\u00bb");

		try {
			ThemeManager.getInstance();
		} catch (IOException e) {
			throw new InternalFrameworkException(e, null);
		}
	}

	@Override
	public Integer order() {
		return 1;
	}
}
