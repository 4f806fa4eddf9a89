/*
 * Limits the size of an uploaded DocumentRepositoryEntry to a configured maximum. On the server
 * the check divides the entry size by 1024; in the browser it is a generated JavaScript
 * expression. configureConstraint must run first, because maxSize stays null until then and the
 * error-message, JavaScript and object validation methods all read it.
 */
package pt.bratevex.dif.dem.objects.parameters.constraints.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.constraints.AbstractParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.constraints.IInputDefinition;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.utils.config.ConfigurationException;

public class ParameterConstraintMaxFileSizeImpl extends AbstractParameterConstraint {

	/**
	 * isSupportedClass matches against this list by canonical name, so only
	 * DocumentRepositoryEntry itself qualifies and its subclasses do not.
	 */
	private static final List<String> supportedClasses = new ArrayList<String>(){
		private static final long serialVersionUID = -7403628483432879381L;
	{
        add(DocumentRepositoryEntry.class.getCanonicalName());
    }};

    DocumentRepositoryEntry lastTestedValue;
    
    Integer maxSize;
	
	public void configureConstraint(String configurationString) {

		// Takes everything after the first '=', so 'maxfilesize=500' yields 500; with no '=',
		// indexOf gives -1 and the whole string is parsed, and a non-numeric value throws
		// NumberFormatException.
		String value =  configurationString.substring(configurationString.indexOf("=")+1);
        maxSize = new Integer(value.trim());
    }

	protected Map<String, String> getErrorMessageValues(boolean parseValues)  {
		
		Map<String, String> substitutions = new HashMap<String, String>();

		substitutions.put("max",maxSize.toString());
		
		return substitutions;
	}

    
    public String getJavaScriptValidationCondition(IInputDefinition inputDefinition) {
		if (inputDefinition == null) {
			return "true";
        }
        return "(dif.html.Forms.getFileSizeForInputByID('" + inputDefinition.getId() + "') <= "+ maxSize +")";

    }

    
    public Integer getMaxSize() {
        return maxSize;
    }

    
    public boolean isSupportedClass(Class<?> clazz) {
        return supportedClasses.contains(clazz.getCanonicalName());
    }


    public boolean validateConstraint(String value, IStageInstance stageInstance) {
        return true;
    }
    
    
	public boolean validateConstraint(Object value, IStageInstance stageInstance) throws ConfigurationException {
		
		if (value == null) {
			return true;
		}
		
		DocumentRepositoryEntry doc = (DocumentRepositoryEntry) value;
		
		// Integer division rounds down: a size of 2047 gives 1 and passes a maximum of 1, while
		// 2048 gives 2 and fails; entries without a size pass.
		return (doc == null || doc.getSize() == null || (doc.getSize().intValue() / 1024) <= getMaxSize());
	}

}
