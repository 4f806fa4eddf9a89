/*
 * Holds a stage's definition: ids, classes, the @Execute method, @Parameter fields, trusted
 * parameter names and an event registry. initialize must run once before use: it reads these from
 * the stage class and then calls the generated eventHandlersBuilder, which fills the registry
 * through addEvent. Instances of the stage come from createInstance, and messages, services and
 * the default view are looked up on demand.
 */
package pt.bratevex.dif.codegen.templates;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.EventType;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.ViewType;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * The superclass of the generated stage proxies (CGStageProxy). The generated subclass's
 * eventHandlersBuilder() registers the stage's events with addEvent.
 */
public abstract class StageProxyTemplate implements IStage {

	/**
	 * Event ids for each event type, stored in lower case, so lookups ignore case: after
	 * addEvent(AJAX_REQUEST, "Save"), hasEvent(AJAX_REQUEST, "SAVE") is true. A second add of the
	 * same id is collapsed by the set.
	 */
	private final Map<EventType, Set<String>> events = new HashMap<EventType, Set<String>>();
	private Method executeMethod;
	private String id;
	private Class<?> instanceClass;
	private String name;
	private final List<Field> parameterFields = new ArrayList<Field>();
	private String serviceID;
	private Class<?> stageClass;
	private final Set<String> trustedParameters = new HashSet<String>();

	protected void addEvent(EventType eventType, String eventID) {
		if (!events.containsKey(eventType)) {
			events.put(eventType, new HashSet<String>());
		}
		events.get(eventType).add(eventID.toLowerCase());
	}

	/**
	 * Uses the generated instance class's no-argument constructor; reflective failures become an
	 * IllegalStateException that names the stage id.
	 */
	public IStageInstance createInstance() {
		try {
			return (IStageInstance) instanceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not make an instance of stage " + id, e);
		}
	}

	/**
	 * Registers the stage's events (generated code).
	 */
	public abstract void eventHandlersBuilder();

	public ViewObject getDefaultView() {
		View view = stageClass.getAnnotation(View.class);
		// Null when the stage class has no @View; otherwise a normal view built from the
		// annotation's engine and target.
		return view == null ? null : new ViewObject(view.engine(), ViewType.NORMAL, view.target(), true);
	}

	public Method getExecuteMethod() {
		return executeMethod;
	}

	public String getID() {
		return id;
	}

	public String getMessageForLanguage(String language, String messageID) {
		return DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class).getMessageList(stageClass.getSimpleName()).getMessages(language).get(messageID);
	}

	public String getName() {
		return name;
	}

	public List<Field> getParameterFields() {
		return parameterFields;
	}

	public IService getService() {
		return DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class).getService(serviceID);
	}

	public Class<?> getStageClass() {
		return stageClass;
	}

	public TemplateResources getTemplateResources() {
		return TemplateResources.INSTANCE;
	}

	public Set<String> getTrustedParameters() {
		return trustedParameters;
	}

	public boolean hasEvent(EventType eventType, String eventID) {
		// A null id is no event, and so is a type that never had an id added.
		return eventID != null && events.containsKey(eventType) && events.get(eventType).contains(eventID.toLowerCase());
	}

	/**
	 * Sets the stage's definition, reads its @Execute method and @Parameter fields and registers its
	 * events.
	 */
	public void initialize(String id, String name, String serviceID, Class<?> stageClass, Class<?> instanceClass) {
		this.id = id;
		this.name = name;
		this.serviceID = serviceID;
		this.stageClass = stageClass;
		this.instanceClass = instanceClass;
		// Walks from the stage class up through its superclasses, stopping before Object. Subclass
		// members are found first, so an @Execute method in the subclass wins over one in a
		// superclass, and later matches are ignored.
		for (Class<?> clazz = stageClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.isAnnotationPresent(Execute.class) && executeMethod == null) {
					method.setAccessible(true);
					executeMethod = method;
				}
			}
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(Parameter.class)) {
					field.setAccessible(true);
					parameterFields.add(field);
					if (field.getAnnotation(Parameter.class).trusted()) {
						// Trusted parameter names are kept in lower case.
						trustedParameters.add(field.getName().toLowerCase());
					}
				}
			}
		}
		// Events are registered last, after the fields are set, so generated code can use them.
		eventHandlersBuilder();
	}

	@Override
	public String toString() {
		return "Stage " + id;
	}
}
