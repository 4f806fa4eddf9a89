/*
 * A stage that copies into stage results what the framework injected or resolved for the request:
 * parameters, messages, the logged user, session attributes, monitoring and performance flags, and
 * the owning application. The test view prints these results, so each key here is a name the HTTP
 * tests look for.
 */
package pt.bratevex.dif.test.stages;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.utils.monitoring.DIFMonitoringFilter;
import pt.bratevex.dif.utils.performance.PerformanceManager;

import com.google.inject.Inject;

/**
 * A page that shows what the framework gave it.
 */
@StageDefinition(name = "Home", service = "testservice")
@View(target = "test/stage.jsp")
public class TestHome {

	@Context
	protected IDIFContext context;

	@Inject
	protected IDEMManager demManager;

	@InjectMessages
	protected Map<String, String> messages;

	@Parameter
	protected String name;

	@Parameter
	protected String[] tags;

	@Parameter(trusted = true)
	protected String html;

	@Execute
	public void execute() {
		context.addStageResult("name", name);
		// Joined with "|": tags a and b give "a|b"; an absent parameter gives null.
		context.addStageResult("tags", tags == null ? null : String.join("|", tags));
		context.addStageResult("html", html);
		// Read straight from the request, not through a stage parameter.
		context.addStageResult("extra", context.getRequest().getParameter("ExtraRESTParameter1"));
		context.addStageResult("language", context.getLanguage());
		context.addStageResult("title", messages.get("title"));
		// The user id only when the session is logged in, otherwise null.
		context.addStageResult("user", context.getSession().isLogged() ? context.getSession().getUser().getID() : null);
		context.addStageResult("appTag", context.getApplicationTag());
		context.addStageResult("monitor", context.getSession().getAttribute(DIFMonitoringFilter.CLEAR_FOR_ACCESS));
		// True when the @Inject field was populated.
		context.addStageResult("injected", demManager != null);
		context.addStageResult("embedded", context.getSession().getAttribute("isEmbeddedMode"));
		context.addStageResult("performance", PerformanceManager.getMetrics().isPerformanceMonitoringEnabled(context.getSession()));
		// Walks from the stage proxy to its service and then to the application; for testservice
		// that is testapp.
		context.addStageResult("application", context.getRequest().getStageProxy().getService().getApplication().getID());
	}
}
