package pt.bratevex.dif.dem.objects;

/**
 * What a view shows.
 */
public enum ViewType {
	/**
	 * ERROR marks a view used for failures; NORMAL marks any other view.
	 */
	ERROR, NORMAL
}
