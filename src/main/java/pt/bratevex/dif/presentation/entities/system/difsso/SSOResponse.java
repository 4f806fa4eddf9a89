/*
 * The result of an SSO token request: a success flag and a token id on success, or an error
 * message on failure. A redirect URL and technical details can be added through chainable setters.
 * Its formatter output is also used for toString and debug logging.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import java.util.List;

import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;

public class SSOResponse implements IObjectFormatter {

    private String errorMessage;

    private String errorMessageTechDetails;

    /**
     * No constructor sets this; only setRedirectURL does.
     */
    private String redirectURL;

    private boolean success;

    private String tokenID;




    /**
     * Used for success; errorMessage stays null.
     */
    public SSOResponse(boolean success, String tokenID) {
        this.success = success;
        this.tokenID = tokenID;
    }

    /**
     * Used for every failure in SSORequestReceiver, always with a null token id.
     */
    public SSOResponse(boolean success, String tokenID, String errorMessage) {

        this.errorMessage = errorMessage;
        this.success = success;
        this.tokenID = tokenID;
    }


    public String getErrorMessage() {
        return errorMessage;
    }


    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }


    public String getErrorMessageTechDetails() {
        return errorMessageTechDetails;
    }


    /**
     * Returns this so it can be chained after a constructor, as setRedirectURL does.
     */
    public SSOResponse setErrorMessageTechDetails(String errorMessageTechDetails) {

        this.errorMessageTechDetails = errorMessageTechDetails;

        return this;
    }


    public String getRedirectURL() {
        return redirectURL;
    }


    public SSOResponse setRedirectURL(String redirectURL) {

        this.redirectURL = redirectURL;

        return this;
    }


    public String getTokenID() {
        return tokenID;
    }


    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }


    public boolean isSuccess() {
        return success;
    }


    public void setSuccess(boolean success) {
        this.success = success;
    }


    /**
     * Adds all five fields in a fixed order to a new formatter. dumpedObjects is passed through to
     * it.
     */
    public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {

        ObjectFormatter formatter = new ObjectFormatter(format, dumpedObjects);
        formatter.addItem("success", isSuccess());
        formatter.addItem("tokenID", getTokenID());
        formatter.addItem("redirectURL", redirectURL);
        formatter.addItem("errorMessageTechDetails", errorMessageTechDetails);
        formatter.addItem("errorMessage", errorMessage);

        return formatter;
    }


    @Override
    public String toString() {
        // Text rendering with no prior dumped objects, as used in SSORequestReceiver's debug log.
        return toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
    }
}
