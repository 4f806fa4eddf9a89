package pt.bratevex.dif.presentation.ajax;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * Adds an event id and data access for responses that return data sets.
 */
public interface IJSONResponse extends IJSONRawResponse {

    /**
     * Get the AJAX event id related to this object.
     * 
     * @return the AJAX event id
     */
    public String getAjaxEventID();
    
    /**
     * Set a new AJAX event id for this object.
     * 
     * @param ajaxEventID
     */
    public void setAjaxEventID(String ajaxEventID);
    
    public FilteredResults getRawData(IDIFContext context);
    
    /**
     * This gives the total count used alongside getRawData.
     */
    public Long getRawDataCount(IDIFContext context);
}
