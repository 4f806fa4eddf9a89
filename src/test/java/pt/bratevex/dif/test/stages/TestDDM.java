/*
 * A stage whose single AJAX event tells whether the injected DDMSession wraps the same DIF session
 * object as the stage's context.
 */
package pt.bratevex.dif.test.stages;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dataminer.session.DDMSession;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.presentation.InjectDDMSession;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Context;

/**
 * A stage with a DDM session.
 */
@StageDefinition(name = "DDM", service = "testservice")
public class TestDDM {

	@Context
	protected IDIFContext context;

	@InjectDDMSession
	protected DDMSession session;

	@OnAJAX("session")
	public String session() {
		// == compares identity, so a distinct but equal session object still answers "other".
		return session.getDIFSession() == context.getSession() ? "same" : "other";
	}
}
