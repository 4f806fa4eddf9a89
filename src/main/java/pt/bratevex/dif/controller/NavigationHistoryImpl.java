package pt.bratevex.dif.controller;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.interfaces.INavigationHistory;
import pt.bratevex.dif.controller.objects.Breadcrumb;

/**
 * Keeps, in the session of the request being dispatched, the pages it visited.
 */
public class NavigationHistoryImpl implements INavigationHistory {

	/**
	 * Session attribute holding the page being shown, kept out of the history list.
	 */
	private static final String CURRENT_PAGE = "navigationHistoryCurrentPage";
	private static final String HISTORY = "navigationHistory";
	private static final int MAX_SIZE = 20;

	/**
	 * Records the page of the context as the session's current page; the page that was current goes
	 * to the top of the history.
	 */
	@SuppressWarnings("unchecked")
	public static void recordPage(IDIFContext context, String parameters) {
		IDIFSession session = context.getSession();
		// The list is changed in place after it is stored, so the session must hold this same
		// object.
		List<Breadcrumb> history = (List<Breadcrumb>) session.getAttribute(HISTORY);
		if (history == null) {
			history = new ArrayList<Breadcrumb>();
			session.addAttribute(HISTORY, history);
		}
		Breadcrumb current = (Breadcrumb) session.getAttribute(CURRENT_PAGE);
		// The first page of a session only becomes current; the history gains an entry from the
		// second call on.
		if (current != null) {
			history.add(0, current);
			// Caps the history at MAX_SIZE: with 20 entries, adding one makes 21 and the oldest,
			// at index 20, is dropped.
			if (history.size() > MAX_SIZE) {
				history.remove(MAX_SIZE);
			}
		}
		session.addAttribute(CURRENT_PAGE, new Breadcrumb(context.getRequest().getStage(), parameters));
	}

	@SuppressWarnings("unchecked")
	public List<Breadcrumb> getHistoryLastAccessed() {
		// Null with no current context or no session; also null before any history has been
		// recorded.
		IDIFContext context = AbstractDIFDispatcher.getCurrentContext();
		if (context == null || context.getSession() == null) {
			return null;
		}
		return (List<Breadcrumb>) context.getSession().getAttribute(HISTORY);
	}
}
