/*
 * Reads an asset through ServletContext.getResourceAsStream, so its path is resolved inside the
 * web application.
 */
package pt.bratevex.dif.presentation.assets;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WebappAsset extends AbstractAsset {

	private String filePath;
	
	
	public WebappAsset(String filePath) {
		this.filePath = filePath;
		// Only paths ending in ".js" get a content type here. Every other path leaves it null
		// unless setContentType is called later.
		if (filePath.endsWith(".js")) {
			setContentType("text/javascript");
		}
	}
	
	public InputStream getResourceStream(HttpServletRequest req, ServletContext context) {
		return context.getResourceAsStream(this.filePath);
	}

}
