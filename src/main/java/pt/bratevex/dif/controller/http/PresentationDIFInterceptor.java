/*
 * Before execution, stores the application tag from HttpUtils on the context, so later steps can
 * read it from the context.
 */
package pt.bratevex.dif.controller.http;

import pt.bratevex.dif.controller.interceptors.IDIFInterpectorBeforeExecute;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.utils.http.HttpUtils;

public class PresentationDIFInterceptor implements IDIFInterpectorBeforeExecute {

	public PresentationDIFInterceptor() {
		super();
	}

	/**
	 * The tag comes only from HttpUtils; nothing already on the context is read.
	 */
	public void executeLogic(IDIFContext context) {
		context.setApplicationTag(HttpUtils.getApplicationTag());				
	}
	
}
