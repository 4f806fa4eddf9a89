/*
 * Holds the metadata that every document response shares: the cache directive, character set, MIME
 * type, file name and extra headers. The interface exposes these read-only, and only subclasses
 * can set them. Subclasses set the document type in their constructors and supply writeData for
 * the body.
 */
package pt.bratevex.dif.presentation.documents;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDocumentResponse implements IDocumentResponse {

    /**
     * The default is "no-cache" until withCache replaces it.
     */
    private String              cacheInfo       = "no-cache";
    private String              charSet         = "ISO-8859-1";
    private String              documentType;
    private String              fileName;
    /**
     * Starts empty. getHeaders returns this same map instance, so callers add headers to it
     * directly.
     */
    private Map<String, String> headers         = new HashMap<String, String>();




    public AbstractDocumentResponse() {

    }


    public AbstractDocumentResponse(String fileName) {
        setFileName(fileName);
    }


    @Override
    public String getCacheInfo() {
        return cacheInfo;
    }


    protected void setCacheInfo(String cacheInfo) {
        this.cacheInfo = cacheInfo;
    }


    @Override
    public String getCharSet() {
        return charSet;
    }


    protected void setCharSet(String charSet) {
        this.charSet = charSet;
    }


    @Override
    public String getDocumentType() {
        return documentType;
    }


    protected void setDocumentType(String documentType) {
        this.documentType = documentType;
    }


    @Override
    public String getFileName() {
        return fileName;
    }


    protected void setFileName(String fileName) {
        this.fileName = fileName;
    }


    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }


    protected void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }


    /**
     * Switches to a one-week max-age: 604800 seconds is 7 × 86400.
     */
    public void withCache() {
        this.cacheInfo = "max-age=604800";
    }
}
