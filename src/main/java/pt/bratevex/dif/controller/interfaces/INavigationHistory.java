package pt.bratevex.dif.controller.interfaces;

import java.util.List;

import pt.bratevex.dif.controller.objects.Breadcrumb;

/**
 * The pages the current session visited.
 */
public interface INavigationHistory {

	/**
	 * @return the stages visited before the current one, the most recent first
	 */
	public List<Breadcrumb> getHistoryLastAccessed();

}
