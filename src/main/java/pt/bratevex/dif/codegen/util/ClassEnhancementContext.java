package pt.bratevex.dif.codegen.util;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.codegen.CGAncillaries;
import pt.bratevex.utils.bytecode.holders.ClassHolder;

/**
 * Gathers, per generated class ID and method name, the source lines that the annotation logic
 * classes add while a stage's class is processed. The generated methods the stage's classes have
 * are there from the start, empty.
 */
public class ClassEnhancementContext {

	/**
	 * Keyed by generated class ID, in insertion order.
	 */
	private final Map<String, ClassEnhancements> classEnhancements = new LinkedHashMap<String, ClassEnhancements>();
	private final ClassHolder originalClassObject;

	public ClassEnhancementContext(ClassHolder originalClassObject) {
		this.originalClassObject = originalClassObject;
		// Every stage's classes get these four methods. They exist from the start so the generator
		// finds them even when no annotation adds lines; they then end with the default
		// terminator.
		getOrCreate(CGAncillaries.STAGE_PROXY_ID).getMethodEnhancement("eventHandlersBuilder");
		getOrCreate(CGAncillaries.STAGE_INSTANCE_ID).getMethodEnhancement("__Stage__InjectedAttributesInitMethod__");
		getOrCreate(CGAncillaries.STAGE_INSTANCE_ID).getMethodEnhancement("callExecuteOnEventMethod");
		getOrCreate(CGAncillaries.STAGE_INSTANCE_ID).getMethodEnhancement("callEventMethod");
	}

	/**
	 * Puts a method's enhancement, replacing the one the method had.
	 */
	public void addEnhancement(String classID, ClassMethodEnhancement methodEnhancement) {
		// Replaces both the source and the terminator, dropping any lines added before.
		getOrCreate(classID).getMethodEnhancements().put(methodEnhancement.getMethodName(), methodEnhancement);
	}

	/**
	 * Appends a source line to a method.
	 */
	public void addEnhancement(String classID, String methodName, String source) {
		// Each line ends with a newline, so lines stay separate in the method body.
		getOrCreate(classID).getMethodEnhancement(methodName).getSource().append(source).append("\n");
	}

	/**
	 * Sets the code that ends a method, after all its lines.
	 */
	public void addEnhancementTerminatorCode(String classID, String methodName, String terminatorCode) {
		getOrCreate(classID).getMethodEnhancement(methodName).setTerminatorCode(terminatorCode);
	}

	public Map<String, ClassEnhancements> getClassEnhancements() {
		return classEnhancements;
	}

	public ClassHolder getOriginalClassObject() {
		return originalClassObject;
	}

	private ClassEnhancements getOrCreate(String classID) {
		ClassEnhancements enhancements = classEnhancements.get(classID);
		if (enhancements == null) {
			enhancements = new ClassEnhancements();
			classEnhancements.put(classID, enhancements);
		}
		return enhancements;
	}
}
