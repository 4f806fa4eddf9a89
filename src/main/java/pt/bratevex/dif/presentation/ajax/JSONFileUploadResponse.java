package pt.bratevex.dif.presentation.ajax;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.common.StringUtils;

/**
 * Holds the logic to handle file uploads.
 */
public class JSONFileUploadResponse extends AbstractJSONResponseCommon implements IJSONRawResponse {
    
    /**
     * These request parameter keys are where the uploaded File object and its uuid are read from.
     */
    public static final String FILE_ATTRIBUTE_ID = "fileUpload:file";
    public static final String UUID_ATTRIBUTE_ID = "fileUpload:uuid";
    
    private IDIFContext context;
    private JSONResponseDescriptor responseDescriptor;

    /**
     * Construct the file upload response object.
     * 
     * @param context the context to be held
     */
    public JSONFileUploadResponse(IDIFContext context) {
        
        this.context = context;
    }
    
    /**
     * Add the given file to the document repository.
     * 
     * @return the created document repository entry
     */
    public DocumentRepositoryEntry addToDocumentRepository() throws DocumentRepositoryException, FileNotFoundException, IOException {
        
        // The file is read again from the request on each getFile call, so every getFile here sees
        // the same request parameter.
        IDocumentRepositoryManager docManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
        DocumentRepositoryEntry doc = new DocumentRepositoryEntry();
        
        doc.setName(getFile().getName());
        doc.setFileName(getFile().getName());
        doc.calculateMimeType();
        // The whole file is loaded into memory, and the stream is closed even when reading fails.
        try (FileInputStream fileStream = new FileInputStream(getFile())) {
            doc.setBytes(IOUtils.toByteArray(fileStream));
        }
        // A creator is recorded only for a logged-in session, and anonymous uploads are stored
        // without one.
        if (context.getSession().isLogged()) {
            doc.setCreatorID(context.getSession().getUser().getID());
        }
        
        return docManager.addDocument(doc, context);
    }
    
    /**
     * Get the file added to this object.
     * 
     * @return the file
     */
    public File getFile() {
        
        return (File) context.getRequest().getParameter(FILE_ATTRIBUTE_ID);
    }
    
    /**
     * Get the uuid associated with the file added to this object.
     * 
     * @return the file's uuid
     */
    public String getFileUUID() {
        
        return StringUtils.toStringOrNull(context.getRequest().getParameter(UUID_ATTRIBUTE_ID));
    }

    @Override
    public Map<String, Object> getResponse(IDIFContext context) {
        
        Map<String, Object> result = new HashMap<String, Object>();
        JSONResponseDescriptor resp = getResponseDescriptor();
        
        // When no descriptor was set, the reply reports failure rather than leaving out the
        // "success" key.
        if (resp == null) {
            
            resp = new JSONResponseDescriptor(false);
        }
        
        result.put("success", resp.isSuccess());
        // Results are added after "success", so a result key named "success" overwrites it.
        result.putAll(resp.getResults());
        
        return result;
    }

    /**
     * Retrieve the response descriptor, which wraps custom response information.
     * 
     * @return the response descriptor
     */
    public JSONResponseDescriptor getResponseDescriptor() {
    
        return this.responseDescriptor;
    }

    /**
     * Set the response descriptor, which wraps custom response information.
     * @param descriptor the descriptor to be used
     */
    public void setResponseDescriptor(JSONResponseDescriptor descriptor) {
    
        this.responseDescriptor = descriptor;
    }
}
