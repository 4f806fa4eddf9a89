package pt.bratevex.dif.listeners.objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.security.ISuperUserMode;
import pt.bratevex.utils.common.StringUtils;

/**
 * Class used to convert http ServletRequest that conform to the following url structure
 * 
 * 		ServletAlias/stage/Custom-Event/ExtraParameterValue1/ExtraParameterValue2/ExtraParameterValueN
 * 
 * to 
 * 		ServletAlias?stage=stage&_event=Custom-Event&ExtraRESTParameter1=ExtraParammeterValue1&ExtraRESTParameter2=ExtraParammeterValue2&ExtraRESTParameterN=ExtraParammeterValueN
 * 
 * This objects convert a request with ServletAlias, stage, event and extra parameters to equivalent request without the event and extra 
 * parameters;
 * After the processing it should work like a normal request itself, that is, in the first processing of the request it should
 * ignore the custom events and extra parameters
 * 
 * Sometimes it also should be possible to configure this request wrapper so that it processing the custom events and extra parameters
 * 
 * 
 *
 */
public class RESTHttpServletRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Holds the part after "=" of the alias given to the constructor; servletOrigin holds the part
	 * before it.
	 */
	protected String servletAlias;
	protected String servletOrigin;
		
	/**
	 * When false, overridden parameters are ignored for requests that already carry a real "stage"
	 * parameter.
	 */
	boolean extraParamsModeActive = false; 
	
	/**
	 * Created on first addParameter, so it is null until some parameter is overridden.
	 */
	HashMap overridenParameters = null;
	private String bodyRawValue;	
	private boolean hasReadBodyInputStream = false;
	
	
	private boolean		isAJAX		= false;
	private boolean		isAsset		= false;
	private boolean		isDoc		= false;
	private boolean		isPage		= false;
	private boolean		isRestCall	= false;

	/**
	 * The alias is expected as "origin=alias"; a non-blank value without "=" throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	public RESTHttpServletRequestWrapper(HttpServletRequest request, String servletAlias) throws IOException {
		// So that other request method behave just like before
		super(request);
		this.servletAlias = servletAlias;
		this.servletOrigin= "";
		this.servletAlias = "";
		if (StringUtils.isNotBlank(servletAlias)) {
			String[] split = servletAlias.split("=");
			this.servletOrigin = split[0];
			this.servletAlias  = split[1];			
		}
		
	}

	/**
	 * For a request with a real stage, overrides gathered earlier are discarded before the mode is
	 * turned on.
	 */
	public void activateExtraParamsMode(){
		
		extraParamsModeActive = true;
		
		//Clean overriden parameters to use only real ones if is a normal 
		//request
		if (this.requestContainsStage()) {
			overridenParameters.clear();
		}
	}
	
	/**
	 * Values become ExtraRESTParameter1, ExtraRESTParameter2 and so on, in list order.
	 */
	private void addExtraParammeters(List<String> extraParameterValues) {
		int paramID = 1;
		
		for (String parameterValue : extraParameterValues) {
			this.addParameter("ExtraRESTParameter" + paramID++, parameterValue);
		}
		
	}

	/**
	 * A later call with the same key replaces the earlier value.
	 */
	public void addParameter(String key, Object value) {
		
		if(overridenParameters == null){
			overridenParameters = new HashMap();
		}
		overridenParameters.put(key, value);
	}
	
	/**
	 * Overrides win only when extra-params mode is active or the real request has no stage.
	 */
	@Override
	public String getParameter(String name) {
		
		if(overridenParameters != null){
			
			if( (this.extraParamsModeActive) || (!this.requestContainsStage())){
				if(overridenParameters.containsKey(name))
					return (String) overridenParameters.get(name);
			}
			
		}
		return super.getParameter(name);
	}
	
	@Override
	public Map getParameterMap() {
		
		if(overridenParameters != null){
			if( (this.extraParamsModeActive) || (!this.requestContainsStage())){
				// Overridden values are put after the real ones, so they replace same-named real
				// parameters in the map; each as the one-value array of getParameterValues.
				Map superMap = new HashMap(); 
				superMap.putAll(super.getParameterMap());
				for (Object name : overridenParameters.keySet()) {
					superMap.put(name, getParameterValues((String) name));
				}
				return superMap;
			}
		}
		
		return super.getParameterMap();
	}
	
	@Override
	public Enumeration<String> getParameterNames() {
		
		if(overridenParameters != null){
			if( (this.extraParamsModeActive) || (!this.requestContainsStage())){
				Set<String> keys = new LinkedHashSet<String>(Collections.list(super.getParameterNames()));
				keys.addAll(overridenParameters.keySet());
				return Collections.enumeration(keys);				
			}
		}
		
		return super.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		
		if(overridenParameters != null){
			if( (this.extraParamsModeActive) || (!this.requestContainsStage())){
				if(overridenParameters.containsKey(name)){
					// An override always yields exactly one value.
					String[] values = new String[1];
					values[0] = (String) overridenParameters.get(name);
					return values;
				}					
			}
		}
		
		return super.getParameterValues(name);
	}
	
	public boolean isAJAX() {
		return isAJAX;
	}	
	
	/**
	 * Matches the literal segment "ajax", or the configured origin segment when its alias is
	 * "ajax".
	 */
	protected boolean isAjaxServlet(String arg) {
		return "ajax".equalsIgnoreCase(arg) || (arg.equalsIgnoreCase(servletOrigin) && "ajax".equalsIgnoreCase(servletAlias)); 
	}	
	
	public boolean isAsset() {
		return isAsset;
	}	
	
	protected boolean isAssetServlet(String arg) {
		return "asset".equalsIgnoreCase(arg) || (arg.equalsIgnoreCase(servletOrigin) && "asset".equalsIgnoreCase(servletAlias)); 
	}	
	
	public boolean isDoc() {
		return isDoc;
	}	
	
	protected boolean isDocServlet(String arg) {		
		return "doc".equalsIgnoreCase(arg) || (arg.equalsIgnoreCase(servletOrigin) && "doc".equalsIgnoreCase(servletAlias)); 
	}
	
	public boolean isPage() {
		return isPage;
	}
	
	protected boolean isPageServlet(String arg) {
		return "page".equalsIgnoreCase(arg)  || (arg.equalsIgnoreCase(servletOrigin) && "page".equalsIgnoreCase(servletAlias)); 
	}

	public boolean isRestCall() {
		return isRestCall;
	}	
	
	/**
	 * Splits the request URL on "/" and, from the first recognised servlet segment on, maps the
	 * following segments to stage, event, id, docID and extra parameters.
	 */
	public void processRESTParameters() {
		
		String[] args = this.getRequestURL().toString().split("/");
		
		List<String> pathTerms = new ArrayList<String>();
		
		isPage = false;
		isDoc = false;
		boolean isDocFromStageEvent = false;
		
		isAJAX = false;
		boolean isFileUploadServlet = false;
		isAsset = false;		
		
		// Each flag stays true once set, and every segment from the first match onward is
		// collected.
		for (int i = 0; i < args.length; i++) {
		    
		    if(!isAsset){
				isAsset = isAssetServlet(args[i]);
			}
		    
			if(!isPage){
				isPage = isPageServlet(args[i]);
			}
			
			if(!isDoc){
				isDoc = isDocServlet(args[i]);
			}
			
			if(!isAJAX){
				isAJAX = isAjaxServlet(args[i]) || "files".equalsIgnoreCase(args[i]);
				if (isAJAX && ("files".equalsIgnoreCase(args[i]))) {
					isFileUploadServlet = true;
				}
			}
			
			// For ".../page/myStage/v1" pathTerms is [page, myStage, v1].
			if(isPage || isDoc || isAJAX || isAsset){
				pathTerms.add(args[i]);
			}
		}		
		
		if(isDoc){
			// Three or more doc terms mean the path carries a stage and an event rather than a
			// bare docID.
			isDocFromStageEvent = pathTerms.size() >= 3;
		}
				
		isRestCall = pathTerms.size() >= 2;
		addParameter("rest_call", Boolean.valueOf(isRestCall).toString().toLowerCase());
		
		// Path mapping only applies when no real or overridden stage parameter exists yet.
		if ((this.getRequestURI() != null) && (this.getParameter("stage") == null)) {

			// This block appears twice; with three or more terms the second run moves assetID to
			// the following segment.
			if (isAsset && pathTerms.size() >= 2){
				pathTerms.remove(0);
				addParameter("assetID", pathTerms.get(0));
			}
			
			if (isAsset && pathTerms.size() >= 2){
				pathTerms.remove(0);
				addParameter("assetID", pathTerms.get(0));
			}
		
			if ((isPage || isAJAX || isDoc) && pathTerms.size() >= 2) {
				// A two-term doc path keeps the alias so that pathTerms.get(1) becomes the docID.
				if (!isDoc || (pathTerms.size() != 2)) {
					//Next term after the alias of the servlet is always the stage for the page, ajax and doc requests					
					pathTerms.remove(0);
					addParameter("stage", pathTerms.get(0));
				}
				
				if (pathTerms.size() > 1) {
					if (isDoc && !isDocFromStageEvent) {
						addParameter("docID", pathTerms.get(1));
						
						if (pathTerms.size() > 2) {
							addExtraParammeters(pathTerms.subList(2, pathTerms.size()));
						}
					} else {
						// Page paths turn all remaining terms into extra parameters; ajax and
						// staged doc paths treat them as event and id.
						if (!isAJAX && !isDocFromStageEvent) {
							addExtraParammeters(pathTerms.subList(1, pathTerms.size()));
						} else {		
							//Custom Event							
							addParameter("_event", pathTerms.get(1));
							
							// File upload paths skip "id" and the third term is left unused.
							if ((pathTerms.size() > 2) && (!isFileUploadServlet)) {
								addParameter("id", pathTerms.get(2));
							}
							
							if (pathTerms.size() > 3) {
								addExtraParammeters(pathTerms.subList(3, pathTerms.size()));
							}
						}						
					}
				}
			}

		}
		
		//
		// If it is AJAX and there's no files to be uploaded then try to extract the JSON 
		//
		if (isAJAX) {
			addParameter("ajax_mode", "true");
			
			// Multipart bodies are left unread so the upload parser can still consume the stream.
			if (!ServletFileUpload.isMultipartContent(this)) {
				try {
					InputStream is = getRequest().getInputStream();
					StringBuffer buffer = new StringBuffer();
					StringWriter writer = new StringWriter();
					IOUtils.copy(is, writer, "UTF8");
					buffer.append(writer.toString());
					if (buffer.length() > 0) {
						addParameter("json", buffer.toString());
						//
						// Only process the JSON to extract the parameters if is in fact a JSON
						//
						if (buffer.toString().trim().startsWith("{")) {
							try {
								JSONObject jsonObject = JSONObject.fromObject(buffer.toString());
								for (Object jsonParameterName: jsonObject.keySet()) {
									// A "result" key is never copied into the parameters.
									if (!"result".equalsIgnoreCase(jsonParameterName.toString())) {
										addParameter(jsonParameterName.toString(), jsonObject.getString(jsonParameterName.toString()));
									}
								}
							} catch (JSONException e) {
								DIFLogger.getLogger().warn("Was not possible to read JSON parameters from request!");
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The "super" stage is replaced by the activation stage when one is configured; failures
		// are only printed.
		if (isPage && "super".equals(this.getParameter("stage"))) {
			try {
				ISuperUserMode superMode = DIFIoCRegistry.get(ISuperUserMode.class);
				if (superMode != null) {
					String activationStage = superMode.getActivationStage();
					if (StringUtils.isNotBlank(activationStage)) {
						addParameter("stage", activationStage);	
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Reads the real request parameter, bypassing any overrides.
	 */
	private boolean requestContainsStage() {
		return (super.getParameter("stage") != null);
	}	
	
	public class CachedBodyServletInputStream extends ServletInputStream {

		/**
		 * {@inheritDoc}
		 * @throws IOException
		 *
		 * @see javax.servlet.ServletInputStream#read()
		 */
		@Override
		public int read() throws IOException {
			// Every read returns 0 and never -1, so reading this stream to its end never
			// terminates.
			return 0;
		}

		/**
		 * {@inheritDoc}
		 * @throws IOException
		 *
		 * @see javax.servlet.ServletInputStream#available()
		 */
		@Override
		public int available() throws IOException {
			return super.available();
		}
	}

}
