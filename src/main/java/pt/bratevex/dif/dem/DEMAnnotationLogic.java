package pt.bratevex.dif.dem;

import pt.bratevex.dif.codegen.CGAncillaries;
import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.bytecode.holders.MethodHolder;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

/**
 * The code generation logic of an annotation. An annotation type names its logic class with
 * @AnnotationLogicClass; one without it gets this base class, which generates nothing (the
 * framework handles its core annotations at run time).
 */
public class DEMAnnotationLogic {

	private final String annotationFQName;
	private final boolean isPrimary;

	public DEMAnnotationLogic(String annotationFQName, String annotationName, boolean isPrimary) {
		this.annotationFQName = annotationFQName;
		this.isPrimary = isPrimary;
	}

	/**
	 * Adds the source for an annotated method.
	 */
	public void addSourceCodeForAnnotation(ClassEnhancementContext classEnhancementContext, AnnotationHolder annotation, MethodHolder method)
			throws ResourceNotFoundException, DIFCodeGenerationException {
		// Nothing to generate by default
	}

	/**
	 * Adds the source for an annotated field.
	 */
	public void addSourceCodeForAnnotation(IClassEnhancer classEnhancer, ClassEnhancementContext classEnhancementContext, AnnotationHolder annotation,
			AttributeHolder attribute) throws ResourceNotFoundException, DIFCodeGenerationException {
		// Nothing to generate by default
	}

	/**
	 * Returns the code that runs a form submit method (with no arguments or with the context) and
	 * returns the view: the one the method returns, if it returns a ViewObject, else the default one.
	 * 
	 * @return the code, or null for an unsupported signature
	 */
	protected String getCodeForExecutionMethod(String signature, String methodName) {
		String call;
		// Signatures are JVM method descriptors. "()" means the method takes no arguments.
		if (signature.startsWith("()")) {
			call = "this." + methodName + "()";
		} else if (signature.startsWith(CGAncillaries.IDIF_CONTEXT_ARGS)) {
			// $1 passes the generated method's first argument, the context, on to the call.
			call = "this." + methodName + "($1)";
		} else {
			// Any other parameter list gets no code.
			return null;
		}
		// Matches the return type of the descriptor, e.g.
		// "...)Lpt/bratevex/dif/dem/objects/ViewObject;". The match is on that exact name, so a
		// subclass of ViewObject gets the default view.
		if (signature.endsWith("L" + ViewObject.class.getName().replace('.', '/') + ";")) {
			// A null view returned by the method falls back to the default view.
			return "{" + ViewObject.class.getName() + " view = " + call + "; return view == null ? this.getDefaultView() : view;}";
		}
		// Any other return value, void included, is discarded, and the default view is returned.
		return "{" + call + "; return this.getDefaultView();}";
	}

	public boolean isPrimary() {
		// Primary logic is applied before the others (see @Primary).
		return isPrimary;
	}

	/**
	 * @return false when the annotation is misused on the method, which then gets no code for it
	 */
	protected boolean validateSpecificRules(String annotationName, MethodHolder method) throws ResourceNotFoundException {
		return true;
	}

	/**
	 * Validates the use of the annotation on a method.
	 */
	public boolean validateUsage(MethodHolder method) throws ResourceNotFoundException {
		// Subclasses receive the fully qualified annotation name as annotationName, not the simple
		// name.
		return validateSpecificRules(annotationFQName, method);
	}
}
