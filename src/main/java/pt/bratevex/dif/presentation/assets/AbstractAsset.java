/*
 * Holds the settings that every concrete asset shares: whether content is compressed, its content
 * type and its cache expiry. Subclasses only have to supply getResourceStream.
 */
package pt.bratevex.dif.presentation.assets;

public abstract class AbstractAsset implements IAsset {
	
	private boolean	compressContent = true;
	private String	contentType;
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds, which is seven days. It stays at that value unless
	 * setExpirationInSeconds replaces it.
	 */
	private Long	expirationInSeconds = new Long(60 * 60 * 24 * 7);
	
	public boolean getCompressContent() {
		return this.compressContent;
	}
	
	public void setCompressContent(boolean compressContent) {
		this.compressContent = compressContent;
	}
	
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Long getExpirationInSeconds() {
		return expirationInSeconds;
	}

	public void setExpirationInSeconds(Long expirationInSeconds) {
		this.expirationInSeconds = expirationInSeconds;
	}

}
