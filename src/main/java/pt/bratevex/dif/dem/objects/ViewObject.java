package pt.bratevex.dif.dem.objects;

/**
 * A view: the engine (the renderer's id: "jsp", "json", "docs") and the target it renders.
 */
public class ViewObject {

	private final String engine;
	private final boolean isDefault;
	private final String target;
	private final ViewType type;

	/**
	 * The arguments come in a different order from the fields: type before target, isDefault last.
	 * Every value is stored as given, null included.
	 */
	public ViewObject(String engine, ViewType type, String target, boolean isDefault) {
		this.engine = engine;
		this.type = type;
		this.target = target;
		this.isDefault = isDefault;
	}

	public String getEngine() {
		return engine;
	}

	public String getTarget() {
		return target;
	}

	public ViewType getType() {
		return type;
	}

	/**
	 * @return true for the view a stage declares with @View
	 */
	public boolean isDefault() {
		return isDefault;
	}
}
