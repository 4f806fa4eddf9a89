/*
 * Holds what is known about the client agent of one request: identifying strings, mobile and
 * supported-browser flags, accepted languages and two attribute maps. The attributes map is the
 * live one that callers change. originalRequestAttributes is a separate baseline, and
 * isOriginalAttributeModified compares a value against it to tell which entries changed.
 */
package pt.bratevex.dif.controller.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Describes the client agent of a request. Its attributes start as the request's cookies; those
 * that change are published back as cookies.
 */
public class ClientDescriptor {

	/**
	 * The getter hands out this map itself, so callers can change it directly.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private List<String> clientSupportedLanguages = new ArrayList<String>();
	private String hardware;
	private boolean mobile;
	private String name;
	/**
	 * There is no setter, so this baseline is filled by putting entries into the map that
	 * getOriginalRequestAttributes returns.
	 */
	private Map<String, Object> originalRequestAttributes = new HashMap<String, Object>();
	private String software;
	private boolean supportedBrowser;
	private String vendor;
	private String version;

	public void addAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public List<String> getClientSupportedLanguages() {
		return clientSupportedLanguages;
	}

	public String getHardware() {
		return hardware;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getOriginalRequestAttributes() {
		return originalRequestAttributes;
	}

	public String getSoftware() {
		return software;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVersion() {
		return version;
	}

	public boolean isMobile() {
		return mobile;
	}

	/**
	 * @return true when the value differs from the one the request brought under that key
	 */
	public boolean isOriginalAttributeModified(String key, Object value) {
		// Objects.equals treats two nulls as equal. A key missing from the baseline, checked with
		// null, is not modified; the same key checked with "x" compares null with "x" and is
		// modified.
		return !Objects.equals(originalRequestAttributes.get(key), value);
	}

	public boolean isSupportedBrowser() {
		return supportedBrowser;
	}

	/**
	 * Replaces the list reference. A null is accepted, and getClientSupportedLanguages then
	 * returns null.
	 */
	public void setClientSupportedLanguages(List<String> clientSupportedLanguages) {
		this.clientSupportedLanguages = clientSupportedLanguages;
	}

	public void setHardware(String hardware) {
		this.hardware = hardware;
	}

	public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSoftware(String software) {
		this.software = software;
	}

	public void setSupportedBrowser(boolean supportedBrowser) {
		this.supportedBrowser = supportedBrowser;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
