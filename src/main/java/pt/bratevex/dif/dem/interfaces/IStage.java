package pt.bratevex.dif.dem.interfaces;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import pt.bratevex.dif.dem.objects.EventType;
import pt.bratevex.dif.dem.objects.ViewObject;

/**
 * A registered stage: its definition and events. It makes the instances that serve requests.
 */
public interface IStage {

	/**
	 * Makes a new instance for each request, of the generated class that extends the stage's
	 * class.
	 */
	public IStageInstance createInstance();

	public ViewObject getDefaultView();

	/**
	 * @return the method annotated with @Execute, or null
	 */
	public Method getExecuteMethod();

	public String getID();

	/**
	 * The text of the message with the given ID in the given language.
	 */
	public String getMessageForLanguage(String language, String messageID);

	public String getName();

	/**
	 * @return the fields annotated with @Parameter
	 */
	public List<Field> getParameterFields();

	public IService getService();

	public Class<?> getStageClass();

	/**
	 * @return the names, in lower case, of the parameters that are never sanitized
	 */
	public Set<String> getTrustedParameters();

	/**
	 * True when the stage has a method for this event type and event ID.
	 */
	public boolean hasEvent(EventType eventType, String eventID);
}
