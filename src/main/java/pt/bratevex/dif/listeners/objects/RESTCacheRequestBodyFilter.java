/*
 * Request wrapper that reads the whole body once in its constructor as UTF-8 text and keeps it.
 * The body is parsed as form pairs, each added as an override parameter, along with the raw text
 * as originalBodyContent. getInputStream then replays the cached body, since the real stream has
 * already been consumed.
 */
package pt.bratevex.dif.listeners.objects;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import pt.bratevex.utils.common.StringUtils;

public class RESTCacheRequestBodyFilter extends RESTHttpServletRequestWrapper {
		
	private String bodyRawValue;	
	private boolean hasReadBodyInputStream = false;
			
	@SuppressWarnings("unchecked")
	public RESTCacheRequestBodyFilter(HttpServletRequest request, String servletAlias) throws IOException {
		// So that other request method behave just like before
		super(request, servletAlias);
		
		StringWriter	writer			= new StringWriter();
		InputStream 	inputStream		= request.getInputStream();
		
		if (inputStream != null) {
			// Body is decoded as UTF-8, as are the form pairs below.
			IOUtils.copy(inputStream, writer, "UTF-8");
		} else {
			writer.append("");
		}
		bodyRawValue = writer.toString();
		
		// A body such as "a=1&b=2" adds a and b; a repeated name keeps only its last value,
		// because addParameter stores into a map.
		List<NameValuePair> valuePairs = URLEncodedUtils.parse(bodyRawValue, Charset.forName("UTF-8"));
		for (NameValuePair pair : valuePairs) {
			this.addParameter(pair.getName(), pair.getValue());
		}
		this.addParameter("originalBodyContent", bodyRawValue);
		
	}

	public String getBodyRawValue() {
		return bodyRawValue;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {

		String	content = "";
		// Only the first call replays the cached body; every later call gets an empty stream, so a
		// second reader sees no data.
		if (!hasReadBodyInputStream) {
			//This is the first read, so we return the previously read input we stored.
			content = StringUtils.nvl(bodyRawValue, "");
		}
		
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				content.getBytes(Charset.forName("UTF-8")));

		// Return the cached version
		ServletInputStream servletInputStream = new ServletInputStream() {
			public int read() throws IOException {
				return byteArrayInputStream.read();
			}
		};
		hasReadBodyInputStream = true;
		return servletInputStream;
	}

}
