/*
 * Holds the per-request state of one generated stage instance and does the work that its
 * forwarding methods pass on. initialize must run first: it stores the stage proxy and context,
 * injects fields, loads and refreshes the parameters and copies their values into @Parameter
 * fields. getDefaultView and runExecuteMethod read the stored stage. initialize does not reset the
 * feature set or the authentication error.
 */
package pt.bratevex.dif.codegen.templates;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IParameterManager;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.StageParameters;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * The state and behaviour of a stage instance. The generated instance class (CGStageInstance)
 * extends the stage's class, so it delegates every IStageInstance method but the generated ones to
 * an object of this class.
 */
public class StageInstanceSupport {

	private Exception authenticationError;
	private IDIFContext context;
	private final Set<String> features = new HashSet<String>();
	private final IStageInstance instance;
	private ParameterErrors parameterErrors = new ParameterErrors();
	private StageParameters parameters = new StageParameters();
	private IStage stage;

	public StageInstanceSupport(IStageInstance instance) {
		this.instance = instance;
	}

	/**
	 * Turns a parameter value into a field's type. Null or an instance of the type is returned as
	 * is; String[] splits the text on commas, so "a,b" gives {"a","b"}; otherwise the type's
	 * static valueOf(String) is called, so "42" for an Integer field gives 42.
	 */
	private static Object convert(Object value, Class<?> type) throws ReflectiveOperationException {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String[].class) {
			return value.toString().split(",");
		}
		if (type == String.class) {
			return value.toString();
		}
		Method valueOf = type.getMethod("valueOf", String.class);
		return valueOf.invoke(null, value.toString());
	}

	public void declareFeatureActive(String feature) {
		features.add(feature);
	}

	public void runExecuteMethod() throws Exception {
		Method executeMethod = stage.getExecuteMethod();
		if (executeMethod != null) {
			try {
				executeMethod.invoke(instance);
			} catch (InvocationTargetException e) {
				// Unwraps the exception thrown by the @Execute method so callers see its own type;
				// a thrown Error stays wrapped in the InvocationTargetException.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
	}

	public Exception getAuthenticationError() {
		return authenticationError;
	}

	public IDIFContext getContext() {
		return context;
	}

	public ViewObject getDefaultView() {
		return stage.getDefaultView();
	}

	public ParameterErrors getParameterErrors() {
		return parameterErrors;
	}

	public StageParameters getParameters() {
		return parameters;
	}

	public IStage getStageProxy() {
		return stage;
	}

	public TemplateResources getTemplateResources() {
		return TemplateResources.INSTANCE;
	}

	/**
	 * Injects the @Context, @Inject and @InjectMessages fields, runs the generated attribute
	 * initialization, reads every parameter from the request and sets the @Parameter fields.
	 */
	public void initialize(IStage stage, IDIFContext context) throws Exception {
		this.stage = stage;
		this.context = context;
		// Errors start empty on each initialize, so errors from an earlier request do not carry
		// over.
		this.parameterErrors = new ParameterErrors();
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		registry.injectMembers(instance);
		// Walks the stage class and its superclasses, stopping before Object; messages are looked
		// up by the stage class's simple name and the context's language.
		for (Class<?> clazz = stage.getStageClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(Context.class)) {
					field.setAccessible(true);
					field.set(instance, context);
				} else if (field.isAnnotationPresent(InjectMessages.class)) {
					field.setAccessible(true);
					field.set(instance, registry.getImplementation(IMessageManager.class).getMessageList(stage.getStageClass().getSimpleName()).getMessages(context.getLanguage()));
				}
			}
		}
		parameters = registry.getImplementation(IParameterManager.class).getParameters(stage);
		// The generated attribute initialization runs after injection, so its code can use the
		// injected fields, and before the parameters are refreshed.
		instance.__Stage__InjectedAttributesInitMethod__();
		for (IParameter<?> parameter : parameters.getParameters()) {
			// Each parameter's refresh errors are kept under its id.
			parameterErrors.addParameterErrors(parameter.getId(), parameter.refreshParameterValue(instance));
		}
		for (Field field : stage.getParameterFields()) {
			IParameter<?> parameter = parameters.getParameter(field.getName());
			// The parameter is found by the field's name. The proxy has already made these fields
			// accessible, which is why set works without setAccessible here.
			field.set(instance, convert(parameter.getValue(context), field.getType()));
		}
	}

	public boolean isFeatureActive(String feature) {
		return features.contains(feature);
	}

	public void setAuthenticationError(Exception authenticationError) {
		this.authenticationError = authenticationError;
	}
}
