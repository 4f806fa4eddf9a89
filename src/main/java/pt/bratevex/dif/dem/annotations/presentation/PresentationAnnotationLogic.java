/*
 * Turns presentation event annotations on a method into Java source fragments and registers them
 * on a class enhancement context, against "CGStageProxy" and "CGStageInstance" targets.
 * addSourceCodeForAnnotation picks a branch by the annotation's canonical name. Most branches
 * register the event on the proxy's eventHandlersBuilder and add a guarded dispatch line to
 * callExecuteOnEventMethod and/or callEventMethod. In those lines, $2 is matched against the event
 * type and $3 against a form or event id, while $1 is the argument handed to the user method and
 * used for stage results. The protected helpers build the call and result handling from the
 * method's JVM signature. validateSpecificRules rejects unusable Captcha setups with load-time
 * warnings.
 */
package pt.bratevex.dif.dem.annotations.presentation;

import java.util.Collection;
import java.util.Map;

import pt.bratevex.dif.codegen.CGAncillaries;
import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.ClassMethodEnhancement;
import pt.bratevex.dif.dem.DEMAnnotationLogic;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.EventType;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.messages.Message;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.types.StringParameter;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.ajax.IJSONRawResponse;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AnnotationMemberValueHolder;
import pt.bratevex.utils.bytecode.holders.MethodHolder;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

/**
 * Annotation logic for the presentation event annotations; the constructor only forwards the
 * annotation names and primary flag to the superclass.
 */
public class PresentationAnnotationLogic extends DEMAnnotationLogic {
	
	/**
	 * Instantiates a new presentation annotation logic.
	 * 
	 * @param annotationFQName
	 * @param annotationName
	 * @param isPrimary
	 */
	public PresentationAnnotationLogic(String annotationFQName, String annotationName, boolean isPrimary) {

		super(annotationFQName, annotationName, isPrimary);
	}

	/**
	 * An annotation name matching no branch adds nothing. Inside a branch, a missing "value"
	 * member makes toString throw, and that exception is wrapped by the generic catch at the end.
	 */
	public void addSourceCodeForAnnotation(ClassEnhancementContext classEnhancementContext, AnnotationHolder annotation, MethodHolder method) throws ResourceNotFoundException, DIFCodeGenerationException {

		String code;
		ClassMethodEnhancement executeOnEventMethodEnhancement;
		StringBuilder buffer;
		int pos;

		try {
			String annotationName = annotation.getName();
			String methodName = method.getName();
			String signature = method.getSignature();
			// The proxy registers FORM_SUBMIT_SAVE_ACTION for the form, but the dispatch line
			// built below matches a FORM_SUBMIT event whose submitAction request value is a save
			// translation.
			if (annotationName.equals(OnSubmitSaveAction.class.getCanonicalName())) {
				String formName = annotation.getMembers().get("value").toString();
				// A null here means there is no execution code for this method, and then nothing
				// at all is registered for the annotation.
				code = getCodeForExecutionMethod(signature, methodName);

				if (code != null) {
					// Reads the "save" translations of the "Form" entity messages through the IoC
					// registry; each translation's text becomes one accepted submitAction value.
					Collection<Message> saveTranslations = DIFIoCRegistry.getRegistry()
							.getImplementation(IMessageManager.class).collectEntityMessagesFromRepository("Form")
							.getMessageTranslations("save").getTranslations().values();
					StringBuffer saveMessageList = new StringBuffer("|");
					for (Message message : saveTranslations) {
						saveMessageList.append(message.getMessage());
						saveMessageList.append("|");
					}

					classEnhancementContext.addEnhancement("CGStageProxy", "eventHandlersBuilder",
							"addEvent(getTemplateResources().getEventType(\"" + EventType.FORM_SUBMIT_SAVE_ACTION.toString() + "\"), \""
									+ formName + "\");");

					// Needs an existing callExecuteOnEventMethod enhancement on CGStageInstance,
					// because its current source is searched and rewritten below.
					executeOnEventMethodEnhancement = classEnhancementContext.getClassEnhancements().get("CGStageInstance").getMethodEnhancements().get("callExecuteOnEventMethod");

					// The generated condition matches the submit event, the form and a
					// submitAction value that is one of the "save" translations. Each translation
					// is followed by "|" and the list starts with one, so with translations "Save"
					// and "Gravar" the list is "|Save|Gravar|". A request value "Save" is tested as
					// "|Save|" and matches, while "Sav", "avar" or "" do not.
					String codeLine = new StringBuilder().append("if ((\"").append(EventType.FORM_SUBMIT.toString()).append("\".equals($2.toString())) && (\"").append(formName).append("\".equals($3)) && (\"").append(saveMessageList).append("\".contains(\"|\" + getTemplateResources().getRequestParameter($1,\"").append("submitAction").append("\") + \"|\"))) ").append(code).toString();

					// The save action check must run before the plain submit handlers
					pos = executeOnEventMethodEnhancement.getSource().indexOf("if ((\"" + EventType.FORM_SUBMIT.toString());

					// When a plain submit line is found, the source is rebuilt as the text before
					// it, the save line plus a newline, then the rest. This places the save check
					// ahead of that line, and the edited enhancement is registered again.
					if (pos != -1) {
						buffer = new StringBuilder();

						buffer.append(executeOnEventMethodEnhancement.getSource().substring(0, pos));
						buffer.append(codeLine);
						buffer.append("\n");
						buffer.append(executeOnEventMethodEnhancement.getSource().substring(pos));
						executeOnEventMethodEnhancement.setSource(buffer);
						classEnhancementContext.addEnhancement("CGStageInstance", executeOnEventMethodEnhancement);
					}
					else {
						// With no plain submit line yet, the save line is added like any other
						// dispatch line.
						classEnhancementContext.addEnhancement("CGStageInstance", "callExecuteOnEventMethod", codeLine);
					}

					// The same terminator is registered by every branch that writes to
					// callExecuteOnEventMethod.
					classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callExecuteOnEventMethod", "return null;");
				}
			}
			else if (annotationName.equals(Captcha.class.getCanonicalName())) {
				// The form comes from the Captcha "formName" member. The next check falls back to
				// the OnSubmit "value" when that member is null or carries the OMITTED marker.
				String formName = StringUtils.toStringOrNull(annotation.getMembers().get("formName"));
				Map<String, AnnotationHolder> methodAnnotations = method.getAnnotations();
                AnnotationHolder onSubmitAnnotation = methodAnnotations.get(OnSubmit.class.getName());
                
                String conditionBegin = ""; 
                String conditionEnd = "";
                if ((formName == null || AnnotationMemberValueHolder.OMITTED.equalsIgnoreCase(formName)) && onSubmitAnnotation != null) {
                	formName = StringUtils.toStringOrNull(onSubmitAnnotation.getMembers().get("value"));
                }
                // With no OnSubmit, the Captcha method acts as a guard, which is why
                // validateSpecificRules demands "()Z". For method needsCaptcha and form login, the
                // result is "if (needsCaptcha()) {\n" followed by both declareFeatureActive calls
                // and then "\n}".
                if (onSubmitAnnotation == null) {
                	// first apply the method if it returns true
                	conditionBegin = "if (" + methodName + "()) {\n";
                	conditionEnd = "\n}"; 
                }
                // Feature flags are declared only when a form name was resolved: a generic
                // "captcha_field_present" plus one suffixed with ":" and the form name.
                if (formName != null) {
					code = new StringBuilder().append(conditionBegin).append("this.declareFeatureActive(\"" + "captcha_field_present" + "\");\n")
								.append("this.declareFeatureActive(\"" + "captcha_field_present" + ":").append(formName).append("\");").append(conditionEnd).toString();
					classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__InjectedAttributesInitMethod__", code);
                }

                // Registers a required, request-scoped "captchaValue" string parameter linked to
                // the form, under the same guard as the feature flags.
                String attrInitializer = new StringBuilder()
					.append(conditionBegin)
					.append("getParameters().addStageParameter(Class.forName(\"")
					.append(StringParameter.class.getCanonicalName())
					.append("\"), \"").append("captchaValue")
					.append("\", getTemplateResources().getParameterScope(\"").append(ParameterScope.REQUEST.toString()).append("\"), null, \"required\").setFormLinked(\"").append(formName).append("\");")
					.append(conditionEnd)
					.toString();
				classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__InjectedAttributesInitMethod__", attrInitializer);
			}
			else if (annotationName.equals(OnSubmit.class.getCanonicalName())) {
                String formName = annotation.getMembers().get("value")
								.toString();
                code = getCodeForExecutionMethod(signature, methodName);

                if (code != null) {
                    classEnhancementContext.addEnhancement("CGStageProxy",
                            "eventHandlersBuilder",
                            "addEvent(getTemplateResources().getEventType(\""
                                    + EventType.FORM_SUBMIT.toString() + "\"), \"" + formName
                                    + "\");");
                    classEnhancementContext.addEnhancement("CGStageInstance",
                            "callExecuteOnEventMethod",
                            "if ((\"" + EventType.FORM_SUBMIT.toString()
                                    + "\".equals($2.toString())) && (\"" + formName + "\".equals($3))) "
                                    + code);
        			classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callExecuteOnEventMethod", "return null;");
                }
            }
            else if (annotationName.equals(OnAJAXSubmit.class.getCanonicalName())) {
                String formName = annotation.getMembers().get("value")
								.toString();
                String callCode = getCodeForEventMethodCall(signature, methodName);
                String translateCode = getCodeForAJAXEventMethodTranslation(signature, methodName);

                if (callCode != null) {
                    classEnhancementContext.addEnhancement("CGStageProxy",
                            "eventHandlersBuilder",
                            "addEvent(getTemplateResources().getEventType(\""
                                    + EventType.FORM_SUBMIT_AJAX_REQUEST.toString() + "\"), \""
                                    + formName
                                    + "\");");
                    classEnhancementContext.addEnhancement("CGStageInstance",
                            "callExecuteOnEventMethod",
                            "if ((\"" + EventType.FORM_SUBMIT_AJAX_REQUEST.toString()
                                    + "\".equals($2.toString())) && (\"" + formName
                                    + "\".equalsIgnoreCase($3))) " + translateCode);
                    
                    classEnhancementContext.addEnhancement("CGStageInstance",
                            "callEventMethod",
                            "if ((\"" + EventType.FORM_SUBMIT_AJAX_REQUEST.toString()
                                    + "\".equals($2.toString())) && (\"" + formName
                                    + "\".equalsIgnoreCase($3))) " + translateCode);
                    
                    classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callExecuteOnEventMethod", "System.out.println($1);System.out.println($2);System.out.println($3);return null;");
                    classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callEventMethod", "return null;");
                }
            }
			else if (annotationName.equals(OnSubmitValidationLogic.class.getCanonicalName())) {
                String formName = annotation.getMembers().get("value")
								.toString();
                String callCode = getCodeForEventMethodCall(signature, methodName);
                String translateCode = getCodeForAJAXEventMethodTranslation(signature, methodName);

                if (callCode != null) {
                    classEnhancementContext.addEnhancement("CGStageProxy",
                            "eventHandlersBuilder",
                            "addEvent(getTemplateResources().getEventType(\""
                            		+ EventType.FORM_VALIDATION.toString() + "\"), \""
                                    + formName
                                    + "\");");
                    classEnhancementContext.addEnhancement("CGStageInstance", "callExecuteOnEventMethod",
                            "if ((\"" + EventType.FORM_VALIDATION.toString()
                                    + "\".equals($2.toString())) && (\"" + formName
                                    + "\".equalsIgnoreCase($3))) " + translateCode);

                    classEnhancementContext.addEnhancement("CGStageInstance", "callEventMethod",
                            "if ((\"" + EventType.FORM_VALIDATION.toString()
                                    + "\".equals($2.toString())) && (\"" + formName
                                    + "\".equalsIgnoreCase($3))) " + translateCode);

                    classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callExecuteOnEventMethod", "System.out.println($1);System.out.println($2);System.out.println($3);return null;");
                    classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callEventMethod", "return null;");
                }
            }
            else if (annotationName.equals(OnAJAX.class.getCanonicalName())) {
                String eventID = annotation.getMembers().get("value")
								.toString();
                String callCode = getCodeForEventMethodCall(signature, methodName);
                String translateCode = getCodeForAJAXEventMethodTranslation(signature, methodName);

                if (callCode != null) {
                	// A JVM descriptor ending in "V" means a void return. For "()V" and method
                	// ping the line ends "){ this.ping(); return null; }", and for
                	// "()Ljava/lang/String;" it ends "){  return this.ping(); }".
                	boolean isVoidReturn = signature.endsWith("V");
                    classEnhancementContext.addEnhancement("CGStageProxy",
                            "eventHandlersBuilder",
                            "addEvent(getTemplateResources().getEventType(\""
                                    + EventType.AJAX_REQUEST.toString() + "\"), \"" + eventID
                                    + "\");");
                    classEnhancementContext
							.addEnhancement("CGStageInstance", "callExecuteOnEventMethod",
									"if ((\""
											+ EventType.AJAX_REQUEST.toString()
											+ "\".equals($2.toString())) && (\"" + eventID
											+ "\".equalsIgnoreCase($3))) "
											+ translateCode);
                    classEnhancementContext.addEnhancement("CGStageInstance", "callEventMethod",
                            "if ((\"" + EventType.AJAX_REQUEST.toString()
                                    + "\".equals($2.toString())) && (\"" + eventID
                                    + "\".equalsIgnoreCase($3))){ "
                                    +  (isVoidReturn ? callCode + "; return null;" :  " return " + callCode + ";") +" }");
        			classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callExecuteOnEventMethod", "System.out.println($1);System.out.println($2);System.out.println($3);return null;");
        			classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callEventMethod", "return null;");
                }
            }
            else if (annotationName.equals(OnDocument.class.getCanonicalName())) {
                String eventID = annotation.getMembers().get("value")
								.toString();
                String callCode = getCodeForEventMethodCall(signature, methodName);
                String translateCode = getCodeForDocumentEventMethodTranslation(signature, methodName);

                if (callCode != null) {
                    classEnhancementContext.addEnhancement("CGStageProxy",
                            "eventHandlersBuilder",
                            "addEvent(getTemplateResources().getEventType(\""
                                    + EventType.DOCUMENT_TYPE.toString() + "\"), \"" + eventID
                                    + "\");");
                    classEnhancementContext.addEnhancement("CGStageInstance",
                            "callExecuteOnEventMethod",
                            "if ((\"" + EventType.DOCUMENT_TYPE.toString()
                                    + "\".equals($2.toString())) && (\"" + eventID
                                    + "\".equalsIgnoreCase($3))) " + translateCode);
                    classEnhancementContext.addEnhancement("CGStageInstance", "callEventMethod",
                            "if ((\"" + EventType.DOCUMENT_TYPE.toString()
                                    + "\".equals($2.toString())) && (\"" + eventID
                                    + "\".equalsIgnoreCase($3))) return " + callCode + ";");
                    
        			classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callExecuteOnEventMethod", "return null;");
        			classEnhancementContext.addEnhancementTerminatorCode("CGStageInstance", "callEventMethod", "return null;");
                }
            }
		} catch (ResourceNotFoundException e) {
			// Resource lookup failures pass through unwrapped and without added context.
			throw e;
		} catch (Exception e) {
			DIFCodeGenerationException codeGenException = null;
			// An existing code generation exception is reused so its context is kept. Only a
			// freshly wrapped exception gets the original class name.
			if (e instanceof DIFCodeGenerationException) {
				codeGenException = (DIFCodeGenerationException) e;
			}
			else {
				codeGenException = new DIFCodeGenerationException(e);
				codeGenException.addToExceptionContext("Original Class Name", classEnhancementContext.getOriginalClassObject().getFQName());
			}
			
			// The annotation name is added in both cases, so the context shows which annotation
			// failed.
			codeGenException.addToExceptionContext("Annotation", annotation.getName());
			throw codeGenException;
		}
	}
	
	/**
	 * Returns the code for the execution of a method in a AJAX context.
	 * 
	 * @param signature
	 * @param methodName
	 * 
	 * @return code
	 */
	protected String getCodeForAJAXEventMethodTranslation(String signature,
			String methodName) {

		// Picks the result handling from the return descriptor suffix. For signature "()Z" and
		// method isOk it yields "{($1).addStageResult(\"result\",
		// java.lang.Boolean.valueOf(this.isOk())); return this.getDefaultView();}".
		String result = getCodeForEventMethodCall(signature, methodName);

		if (signature.endsWith("V"))
			result += ";";
		else if (signature.endsWith("Z"))
			result = "($1).addStageResult(\"result\", " + Boolean.class.getCanonicalName() + ".valueOf(" + result
					+ "));";
		else if (signature.endsWith(CGAncillaries.MAP_RETURN))
			result = "($1).addStageResult(\"result\", " + result + ");";
		else if (signature.endsWith(CGAncillaries.LIST_RETURN))
			result = "($1).addStageResult(\"result\", " + result + ");";
		else {
			// Object returns are resolved from the text after the last ")L". For "()Lpt/x/Resp;"
			// this gives "pt.x.Resp". A descriptor such as "()I" has no ")L", so the whole
			// signature is kept, Class.forName fails, and the plain "result" path is taken.
			String[] signatureSplit = signature.split("\\)L");

			String returnObject = signatureSplit[signatureSplit.length - 1].replaceAll("/", ".").replaceAll(";", "");
			Class<?> classToValidate = null;
			try {
				// A failed lookup is only printed; classToValidate stays null and the result is
				// stored under "result".
				classToValidate = Class.forName(returnObject);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// IJSONRawResponse results are held in resultTemp, and only a non-null value stores
			// its getResponse($1) under "JSON". A null return stores nothing.
			if (classToValidate != null && IJSONRawResponse.class.isAssignableFrom(classToValidate)) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(IJSONRawResponse.class.getCanonicalName() + " resultTemp = " + result + "; ");
				buffer.append("if (resultTemp != null) ");
				result = buffer.toString() + "($1).addStageResult(\"JSON\", resultTemp.getResponse(($1)));";
			} else
				result = "($1).addStageResult(\"result\", " + result + ");";
		}
		
		// Every variant is wrapped in one block that ends by returning the stage's default view.
		return "{" + result + " return this.getDefaultView();" + "}";
	}

	/**
	 * Returns the code for the execution of a method to access a document.
	 * 
	 * @param signature
	 * @param methodName
	 * @return code
	 */
	protected String getCodeForDocumentEventMethodTranslation(String signature, String methodName) {
		// The method's value is always stored under "DIF-DOC", whatever its return type, and the
		// block then returns null.
		String result = getCodeForEventMethodCall(signature, methodName);

		result = "($1).addStageResult(\"DIF-DOC\", " + result + ");";
		return "{" + result + " return null;" + "}";
	}

	/**
	 * Returns the code for the call of a method.
	 * 
	 * @param signature
	 * @param methodName
	 * 
	 * @return code, or an empty string for an unsupported signature
	 */
	protected String getCodeForEventMethodCall(String signature, String methodName) {

		// Only the parameter list is inspected; the return type is left to the callers. A "()"
		// signature gives "this.m()", and one starting with IDIF_CONTEXT_ARGS gives "this.m($1)".
		String result = "";

		if (signature.startsWith("()"))
			result = "this." + methodName + "()";
		else if (signature.startsWith(CGAncillaries.IDIF_CONTEXT_ARGS))
			result = "this." + methodName + "($1)";
		else
			return "";

		return result;
	}
	/**
	 * Applies the Captcha rules only when the Captcha canonical name contains annotationName and
	 * the method carries Captcha. Each failed rule records a WARN issue at LOADTIME for the parent
	 * class and returns false; other cases go to the superclass rules.
	 */
	@Override
	protected boolean validateSpecificRules(String annotationName, MethodHolder method) throws ResourceNotFoundException{
		Map<String, AnnotationHolder> methodAnnotations = method.getAnnotations();
				
		if ((Captcha.class.getCanonicalName()).contains(annotationName)) {
			if (methodAnnotations.containsKey((Captcha.class.getCanonicalName()))) {
				final String LINKED_FORM_ID = "formName";
				AnnotationMemberValueHolder linkedToForm = null;
				AnnotationHolder captchaAnnotation = methodAnnotations.get(Captcha.class.getName());
				if (captchaAnnotation != null) {
					linkedToForm = captchaAnnotation.getMembers().get(LINKED_FORM_ID);
				}
				AnnotationHolder onSubmitAnnotation = methodAnnotations.get(OnSubmit.class.getName());
				// Rule one: a standalone Captcha must name its form. A formName holding the
				// OMITTED marker counts as not given.
				if (onSubmitAnnotation == null && (linkedToForm == null || AnnotationMemberValueHolder.OMITTED.equals(linkedToForm.toString()))) {
					UsageIssuesManagerImpl.getInstance().addIssue(
							IssueType.WARN,
							IssueScope.LOADTIME,
							method.getParentClassName(),
							"To use @" + Captcha.class.getSimpleName() + " for method: " + method.getName() + " you must specify the associated form using the " +LINKED_FORM_ID+ " attribute or using this annotation in the @"
									+ OnSubmit.class.getSimpleName() + " annotated method", null);
					return false;
				}
				
				// Setting both is rejected because OnSubmit already fixes the form. The
				// omitted-parameter marker counts as absent here too.
				if (onSubmitAnnotation != null && linkedToForm != null && !AnnotationMemberValueHolder.OMITTED.equals(linkedToForm.toString())) {
					UsageIssuesManagerImpl.getInstance().addIssue(
							IssueType.WARN,
							IssueScope.LOADTIME,
							method.getParentClassName(),
							"Using @" + Captcha.class.getSimpleName() + " for method: " + method.getName() + ", with the " 
									+ LINKED_FORM_ID + " attribute defined, for an @" 
									+ OnSubmit.class.getSimpleName() + " annotated method. Form is already defined by the @" 
									+ OnSubmit.class.getSimpleName() + ". Remove the " + LINKED_FORM_ID + " attribute", null);
					return false;
				}
				
				// Rule three: without OnSubmit, the method is called as "if (name())" in generated
				// code, so it must take no parameters and return a primitive boolean.
				if (onSubmitAnnotation == null && !"()Z".equals(method.getSignature())) {
					UsageIssuesManagerImpl.getInstance().addIssue(
							IssueType.WARN,
							IssueScope.LOADTIME,
							method.getParentClassName(),
							"@" + Captcha.class.getSimpleName() + " annotated methods must have no parameters and a primitive boolean return type. Please refactor the " + method.getName() + " method", null);
					return false;
				}
			}
		}
		// Reached by every annotation not rejected above, including a Captcha that passed all
		// three rules.
		return super.validateSpecificRules(annotationName, method);
	}
}
