/*
 * Defines a servable resource: how to open its bytes for a request, plus its compression, content
 * type and expiry. The two constants are the path prefixes that AssetManager.newAsset strips.
 */
package pt.bratevex.dif.presentation.assets;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface IAsset {
	
	public static final String ASSET_CONTEXT = "context:";
	public static final String ASSET_CLASSPATH = "classpath:";
	
	public InputStream getResourceStream(HttpServletRequest req, ServletContext context);
	
	public boolean getCompressContent();
	
	public String getContentType();
	
	public Long getExpirationInSeconds();
	
}
