/*
 * Builds two classes at runtime for one stage class and returns an initialized proxy. First, each
 * annotation on the fields and methods of the stage class and its superclasses goes to a logic
 * object, which appends Java source to a ClassEnhancementContext: primary logic runs in a first
 * pass and the rest in a second. Javassist then compiles that source into a StageProxyTemplate
 * subclass, whose eventHandlersBuilder registers events, and a subclass of the stage class that
 * implements IStageInstance. That subclass forwards most methods to a StageInstanceSupport and
 * takes its generated methods' bodies from the context.
 */
package pt.bratevex.dif.codegen;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import pt.bratevex.dif.codegen.templates.StageInstanceSupport;
import pt.bratevex.dif.codegen.templates.StageProxyTemplate;
import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.ClassMethodEnhancement;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.DEMAnnotationLogic;
import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;
import pt.bratevex.dif.dem.annotations.metaannotations.Primary;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.EventType;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.bytecode.holders.MethodHolder;

/**
 * Generates, with javassist, a stage's proxy (a StageProxyTemplate that holds the stage's events)
 * and instance class (a subclass of the stage's class that implements IStageInstance). The source
 * comes from the logic class of every annotation on the stage's fields and methods: the one its
 * type names with @AnnotationLogicClass, else DEMAnnotationLogic. Logic of annotations marked
 * @Primary runs first.
 */
public class StageClassEnhancer implements IClassEnhancer {

	/**
	 * IStageInstance methods whose bodies come from the gathered source; the delegation loop in
	 * enhance skips these names so each is added only once.
	 */
	private static final List<String> GENERATED_METHODS = Arrays.asList("__Stage__InjectedAttributesInitMethod__", "callEventMethod", "callExecuteOnEventMethod");

	private static DEMAnnotationLogic getLogic(Class<? extends Annotation> annotationType) throws ReflectiveOperationException {
		AnnotationLogicClass logicClass = annotationType.getAnnotation(AnnotationLogicClass.class);
		Class<?> clazz = logicClass == null ? DEMAnnotationLogic.class : Class.forName(logicClass.value(), true, annotationType.getClassLoader());
		return (DEMAnnotationLogic) clazz.getConstructor(String.class, String.class, boolean.class).newInstance(annotationType.getName(), annotationType.getSimpleName(),
				annotationType.isAnnotationPresent(Primary.class));
	}

	private final Class<?> stageClass;

	public StageClassEnhancer(Class<?> stageClass) {
		this.stageClass = stageClass;
	}

	/**
	 * Walks from the stage class up through its superclasses, stopping before Object, so inherited
	 * members add source too; each class's fields come before its methods. It is run once with
	 * primary true and once with false, so each annotation is handled in exactly one pass.
	 */
	private void addSourceCode(ClassEnhancementContext context, boolean primary) throws Exception {
		for (Class<?> clazz = stageClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				AttributeHolder attribute = new AttributeHolder(field);
				for (Annotation annotation : field.getAnnotations()) {
					DEMAnnotationLogic logic = getLogic(annotation.annotationType());
					if (logic.isPrimary() == primary) {
						logic.addSourceCodeForAnnotation(this, context, attribute.getAnnotations().get(annotation.annotationType().getName()), attribute);
					}
				}
			}
			for (Method method : clazz.getDeclaredMethods()) {
				MethodHolder holder = new MethodHolder(method);
				for (Annotation annotation : method.getAnnotations()) {
					DEMAnnotationLogic logic = getLogic(annotation.annotationType());
					// Unlike a field's, a method's annotation adds source only when its logic
					// accepts the holder through validateUsage.
					if (logic.isPrimary() == primary && logic.validateUsage(holder)) {
						logic.addSourceCodeForAnnotation(context, holder.getAnnotations().get(annotation.annotationType().getName()), holder);
					}
				}
			}
		}
	}

	/**
	 * Wraps a method's gathered lines in braces and ends them with the terminator set for that
	 * method, or else with the given default. With source "x();\n", no terminator and the default
	 * "return null;", the result is "{\nx();\nreturn null;\n}".
	 */
	private String getBody(ClassEnhancementContext context, String classID, String methodName, String defaultTerminator) {
		ClassMethodEnhancement enhancement = context.getClassEnhancements().get(classID).getMethodEnhancement(methodName);
		return "{\n" + enhancement.getSource() + (enhancement.getTerminatorCode() == null ? defaultTerminator : enhancement.getTerminatorCode()) + "\n}";
	}

	/**
	 * Generates the stage's classes and returns its proxy, initialized with the stage's definition.
	 */
	public StageProxyTemplate enhance(String id, String name, String serviceID) throws DIFCodeGenerationException {
		ClassEnhancementContext context = new ClassEnhancementContext(new ClassHolder(stageClass.getName()));
		try {
			// Primary logic goes first, so its lines come before the other annotations' lines in
			// each generated method.
			addSourceCode(context, true);
			addSourceCode(context, false);

			// The pool starts with the system path, then adds the stage's loader and this class's
			// loader, so that both the stage class and the framework templates resolve at compile
			// time.
			ClassPool pool = new ClassPool(true);
			pool.appendClassPath(new LoaderClassPath(stageClass.getClassLoader()));
			pool.appendClassPath(new LoaderClassPath(StageClassEnhancer.class.getClassLoader()));

			CtClass proxy = pool.makeClass(stageClass.getName() + CGAncillaries.STAGE_PROXY_ID, pool.get(StageProxyTemplate.class.getName()));
			proxy.addConstructor(CtNewConstructor.defaultConstructor(proxy));
			proxy.addMethod(CtNewMethod.make("public void eventHandlersBuilder() " + getBody(context, CGAncillaries.STAGE_PROXY_ID, "eventHandlersBuilder", ""), proxy));

			String support = StageInstanceSupport.class.getName();
			CtClass instance = pool.makeClass(stageClass.getName() + CGAncillaries.STAGE_INSTANCE_ID, pool.get(stageClass.getName()));
			instance.addInterface(pool.get(IStageInstance.class.getName()));
			instance.addConstructor(CtNewConstructor.defaultConstructor(instance));
			instance.addField(CtField.make("private " + support + " __support;", instance));
			// The support object is made on the first forwarded call and then kept, one per
			// instance, bound to this instance.
			instance.addMethod(CtNewMethod.make("public " + support + " __getSupport() { if (__support == null) { __support = new " + support + "(this); } return __support; }", instance));
			for (Method method : IStageInstance.class.getMethods()) {
				if (!GENERATED_METHODS.contains(method.getName())) {
					List<String> parameters = new ArrayList<String>();
					for (Class<?> parameterType : method.getParameterTypes()) {
						// Parameters are named p0, p1 and so on, and javassist's $$ passes them
						// all on. For example, boolean m(String) becomes "public boolean
						// m(java.lang.String p0) { return __getSupport().m($$); }".
						parameters.add(parameterType.getTypeName() + " p" + parameters.size());
					}
					String call = "__getSupport()." + method.getName() + "($$);";
					instance.addMethod(CtNewMethod.make("public " + method.getReturnType().getTypeName() + " " + method.getName() + "(" + String.join(", ", parameters) + ") { "
							+ (method.getReturnType() == void.class ? call : "return " + call) + " }", instance));
				}
			}
			// The gathered source for the event methods refers to context, eventType and eventID
			// by these names.
			String eventArguments = "(" + IDIFContext.class.getName() + " context, " + EventType.class.getName() + " eventType, String eventID) ";
			instance.addMethod(CtNewMethod.make("public void __Stage__InjectedAttributesInitMethod__() "
					+ getBody(context, CGAncillaries.STAGE_INSTANCE_ID, "__Stage__InjectedAttributesInitMethod__", ""), instance));
			instance.addMethod(CtNewMethod.make("public " + ViewObject.class.getName() + " callExecuteOnEventMethod" + eventArguments
					+ getBody(context, CGAncillaries.STAGE_INSTANCE_ID, "callExecuteOnEventMethod", "return null;"), instance));
			instance.addMethod(CtNewMethod.make("public Object callEventMethod" + eventArguments + getBody(context, CGAncillaries.STAGE_INSTANCE_ID, "callEventMethod", "return null;"),
					instance));

			// The instance class is defined next to the stage class, and before the proxy, because
			// initialize stores it for createInstance.
			Class<?> instanceClass = instance.toClass(stageClass);
			StageProxyTemplate stage = (StageProxyTemplate) proxy.toClass(stageClass).getDeclaredConstructor().newInstance();
			stage.initialize(id, name, serviceID, stageClass, instanceClass);
			return stage;
		} catch (DIFCodeGenerationException e) {
			throw e;
		} catch (Exception e) {
			DIFCodeGenerationException exception = new DIFCodeGenerationException(e);
			exception.addToExceptionContext("Original Class Name", stageClass.getName());
			for (ClassMethodEnhancement method : context.getClassEnhancements().get(CGAncillaries.STAGE_INSTANCE_ID).getMethodEnhancements().values()) {
				exception.addToExceptionContext("Generated " + method.getMethodName(), method.getSource());
			}
			throw exception;
		}
	}
}
