package pt.bratevex.dif.dataminer.session;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * Makes DDM sessions; the code generated for @InjectDDMSession calls it.
 */
public class SessionUtil {

	public static DDMSession newDDMSession(IDIFSession difSession) {
		// A null DIF session gives a DDM session with no user or language.
		return new DDMSession(difSession);
	}
}
