package pt.bratevex.dif.codegen;

/**
 * JVM descriptor fragments that the annotation logic classes test method signatures with.
 */
public class CGAncillaries {

	/**
	 * The arguments of an event method that takes the context.
	 */
	public static final String IDIF_CONTEXT_ARGS = "(Lpt/bratevex/dif/controller/interfaces/IDIFContext;)";

	/**
	 * Descriptor of a java.util.List return type.
	 */
	public static final String LIST_RETURN = "Ljava/util/List;";

	/**
	 * Descriptor of a java.util.Map return type.
	 */
	public static final String MAP_RETURN = "Ljava/util/Map;";

	/**
	 * The ID of the generated class that extends the stage's class.
	 */
	public static final String STAGE_INSTANCE_ID = "CGStageInstance";

	/**
	 * The ID of the generated class that holds the stage's events.
	 */
	public static final String STAGE_PROXY_ID = "CGStageProxy";
}
