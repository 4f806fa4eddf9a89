/*
 * A document sent as a response: getters for its cache directive, charset, MIME type, file name
 * and headers, plus writeData to emit the body.
 */
package pt.bratevex.dif.presentation.documents;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import pt.bratevex.utils.config.ConfigurationException;

public interface IDocumentResponse {

    public String getCacheInfo();


    public String getCharSet();


    public String getDocumentType();


    public String getFileName();


    public Map<String, String> getHeaders();


    public void writeData(OutputStream out) throws IOException, ConfigurationException;
}
