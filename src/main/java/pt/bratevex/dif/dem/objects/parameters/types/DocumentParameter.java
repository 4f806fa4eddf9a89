/*
 * Form parameter whose value is a DocumentRepositoryEntry, with upload-specific handling added on
 * top of AbstractParameter. In setValue it can shrink an uploaded image to bounds given in the
 * request, or swap in a stored document flagged for deletion, before handing the value to the
 * superclass. On refresh, when the request carries no new file, it reloads the previously stored
 * document from the repository using a hidden form field and drops the resulting MISSING error.
 * String, number, date and boolean access fail with the localized invalidUsage message.
 */
package pt.bratevex.dif.dem.objects.parameters.types;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.config.PresentationConfiguration;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.config.ConfigurationException;

public class DocumentParameter extends AbstractParameter<DocumentRepositoryEntry> {

	/**
	 * Suffix added to the parameter id to name the request field that holds a stored document's
	 * id; it is read both when refreshing and when deleting.
	 */
	private static final String DOCUMENT_ID_HIDDEN_FIELD = "_docid";

	private static final List<String> supportedClasses = new ArrayList<String>() {
		private static final long serialVersionUID = 5685227075909763447L;
	{
		add(DocumentRepositoryEntry.class.getCanonicalName());
	}};

	/**
	 * Always adds a max-file-size rule in key=value form, with the limit taken from
	 * PresentationConfiguration; the part after '=' is what
	 * ParameterConstraintMaxFileSizeImpl.configureConstraint parses.
	 */
	protected String automaticConstraints() {
	  return "maxfilesize="+PresentationConfiguration.getInstance().getMaxDocumentSize();
	}

	public List<String> getSupportedClasses() {
		return supportedClasses;
	}

	public BigDecimal getValueAsBigDecimal(IDIFContext context) throws ParameterException {

		// Every scalar accessor fails the same way, so documents are reached only through
		// getValueAsDocument.
		throw new ParameterException(getMessages().getMessages(context.getLanguage()).get("invalidUsage"), this);
	}

	public boolean getValueAsBoolean(IDIFContext context) throws ParameterException {

		throw new ParameterException(getMessages().getMessages(context.getLanguage()).get("invalidUsage"), this);
	}

	public Date getValueAsDate(IDIFContext context) throws ParameterException {

		throw new ParameterException(getMessages().getMessages(context.getLanguage()).get("invalidUsage"), this);
	}

	public DocumentRepositoryEntry getValueAsDocument(IDIFContext context) throws ParameterException {
		return (DocumentRepositoryEntry) getValue(context);
	}

	public Double getValueAsDouble(IDIFContext context) throws ParameterException {

		throw new ParameterException(getMessages().getMessages(context.getLanguage()).get("invalidUsage"), this);
	}

	public Long getValueAsLong(IDIFContext context) throws ParameterException {

		throw new ParameterException(getMessages().getMessages(context.getLanguage()).get("invalidUsage"), this);
	}

	@Override
	public String getValueAsString(IDIFContext context) throws ParameterException {

		throw new ParameterException(getMessages().getMessages(context.getLanguage()).get("invalidUsage"), this);
	}

	public boolean isNumeric() {
		return false;
	}

	public boolean isStringSetterSupported() {
		return false;
	}

	@Override
	public ParameterErrorList refreshParameterValue(IStageInstance stageInstance)
			throws ConfigurationException, ParameterException {

		ParameterErrorList errorList = super.refreshParameterValue(stageInstance);

		if (!hasValue()) {

			// Document parameter requires this special handling because of the way file uploads are handled
			// in DIF. So, if we have a document ID stored, and we don't have a value (in this case, that
			// means that the user didn't select another file to upload), attempt to get the corresponding
			// value.
			Object previousDocumentID = stageInstance.getContext().getRequest().getParameter(getId()+DOCUMENT_ID_HIDDEN_FIELD);
			if(previousDocumentID != null) {

				try {
					// A non-numeric id throws NumberFormatException here, which the catch below
					// absorbs like a repository failure, leaving the errors as they were.
					DocumentRepositoryEntry document = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).getDocument(Long.parseLong(previousDocumentID.toString()));
					setValue(document, stageInstance);

					if (hasValue()) {

						// Document is present, so, remove the MISSING error
						for(ParameterError error : errorList.getErrorList()) {
							if (error.getErrorType() == ParameterErrorType.MISSING) {
								errorList.getErrorList().remove(error);
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// if the document can't be retrieved, stay with the current errors (nothing to do)
				}
			}

		}

		return errorList;
	}

	@Override
	public ParameterErrorList setValue(DocumentRepositoryEntry value, IStageInstance stageInstance,
			boolean initializationInProgress) throws ParameterException {

        try {
            // Resizing applies only when the request has an id plus '_resize' field and the entry
            // has non-empty content.
            if(value != null && stageInstance.getContext().getRequest().getParameter(getId() + "_resize") != null && value.getBytes() != null && value.getBytes().length > 0){
                String[] resizeParams = ((String)stageInstance.getContext().getRequest().getParameter(getId() + "_resize")).split("x");
                Integer width = Integer.parseInt(resizeParams[0]);
                // '200x100' gives width 200 and height 100, while '150' gives a 150 by 150 box; a
                // non-numeric part throws NumberFormatException, which neither catch here handles.
                Integer height = resizeParams.length > 1 ? Integer.parseInt(resizeParams[1]): width;

                ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes());
                try {
                    BufferedImage image = ImageIO.read(bais);
                    bais.close();
                    // ImageIO.read returns null for content it cannot decode, so non-image
                    // documents are left untouched, as are images already within both bounds.
                    if(image != null && (image.getHeight() > height || image.getWidth() > width)) {
                        // AUTOMATIC mode keeps the aspect ratio, so the result fits within width
                        // by height rather than matching both exactly.
                        BufferedImage resizedImage = Scalr.resize(image, Scalr.Method.AUTOMATIC, Scalr.Mode.AUTOMATIC, width, height);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The writer's format is the type's subtype ("png" for "image/png" or "png"); the
                        // bytes are kept when no writer matches it
                        String format = value.getMimeType() == null ? "" : value.getMimeType().substring(value.getMimeType().indexOf('/') + 1);
                        boolean written = ImageIO.write(resizedImage, format, baos);
                        baos.flush();
                        if (written) {
                            value.setBytes(baos.toByteArray());
                        }
                        baos.close();
                    }
                } catch (IOException e) {
                    DIFLogger.getLogger().warn("Could not resize the image: "+value.getFileName());
                    e.printStackTrace();
                }
            }
		} catch (DocumentRepositoryException e) {
			// Failures reading the content become a ParameterException tied to this parameter.
			throw new ParameterException("Could not get the file content", e, this);
		}

		// A delete request replaces whatever was uploaded with the stored document, flagged for
		// deletion, so the superclass receives that instead.
		if (stageInstance.getContext().getRequest().getParameter(getId()+"_delete") != null) {
			// handles the request to delete a previous parameter
			Object docID = stageInstance.getContext().getRequest().getParameter(getId()+DOCUMENT_ID_HIDDEN_FIELD);
			// Without a stored id the delete field has no effect and the uploaded value is kept.
			if (docID != null) {
				// If the repository lookup below throws DocumentRepositoryException, this
				// placeholder carrying only the id is what gets flagged; if the lookup returns
				// null, nothing is flagged and null is passed on.
				value = new DocumentRepositoryEntry();
				value.setId(Long.parseLong(docID.toString()));
				try {
					value = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).getDocument(Long.parseLong(docID.toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (DocumentRepositoryException e) {
					e.printStackTrace();
				}
				if (value != null) {
					value.setDeleteRequested(true);
				}
			}
		}

		return super.setValue(value, stageInstance, initializationInProgress);
	}

	public ParameterErrorList setValueFromString(String value, IStageInstance stageInstance,
			boolean initializationInProgress) {

		// Always rejects string input with one OTHER error carrying the localized invalidUsage
		// message and sets no value, matching isStringSetterSupported returning false.
		ParameterErrorList list = new ParameterErrorList(this, value);
		ParameterError error = new ParameterError(getMessages().getMessages(stageInstance.getContext().getLanguage()).get("invalidUsage"), ParameterErrorType.OTHER);
		list.addError(error);

		return list;
	}

}
