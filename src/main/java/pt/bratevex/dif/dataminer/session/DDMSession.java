package pt.bratevex.dif.dataminer.session;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * The session of the data model (DDM) that a stage works in: the user and language of the DIF
 * session it was made from.
 */
public class DDMSession {

	private final IDIFSession difSession;

	public DDMSession(IDIFSession difSession) {
		// May be null. The language and user ID are then null.
		this.difSession = difSession;
	}

	public IDIFSession getDIFSession() {
		return difSession;
	}

	public String getLanguage() {
		return difSession == null ? null : difSession.getLanguage();
	}

	/**
	 * @return the ID of the session's user, or null when no user is logged in
	 */
	public String getUserID() {
		// Each link in the chain is checked, so a missing user gives null rather than an
		// exception.
		return difSession == null || difSession.getUser() == null ? null : difSession.getUser().getID();
	}
}
