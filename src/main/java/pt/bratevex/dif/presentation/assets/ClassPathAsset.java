/*
 * Loads an asset from the current thread's context class loader. The request and servlet context
 * arguments are ignored.
 */
package pt.bratevex.dif.presentation.assets;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ClassPathAsset extends AbstractAsset {

	private String filePath;
	
	public ClassPathAsset(String filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Returns null when no resource exists at filePath, as ClassLoader.getResourceAsStream does.
	 */
	public InputStream getResourceStream(HttpServletRequest req, ServletContext context) {
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
	}

}
