/*
 * Holds the stages that dif2.properties names for errors, bad stages and login, a stage that
 * always throws, and an empty private stage. Each nested stage that has a context records what it
 * saw as a stage result for the test view.
 */
package pt.bratevex.dif.test.stages;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.presentation.stages.AbstractErrorHandler;

/**
 * The error, bad-stage, login and failing stages.
 */
public class TestErrors {

	@StageDefinition(id = "TestError", name = "Error", service = "testservice")
	@View(target = "test/stage.jsp")
	public static class ErrorStage extends AbstractErrorHandler {

		@Parameter
		protected String failError;

		@Execute
		public void execute() {
			// Any failError value makes the error stage itself fail, to test a failure inside the
			// error handler.
			if (failError != null) {
				throw new IllegalStateException("The error stage failed");
			}
			// context and getException are inherited from AbstractErrorHandler.
			context.addStageResult("error", getException().getMessage());
		}
	}

	@StageDefinition(id = "TestBadStage", name = "Bad stage", service = "testservice")
	@View(target = "test/stage.jsp")
	public static class BadStage {

		@Context
		protected IDIFContext context;

		@Execute
		public void execute() {
			// Records whether the request carries the attribute named
			// RaisedExceptionCaghtInHandler.
			context.addStageResult("badStage", context.getRequest().getAttribute("RaisedExceptionCaghtInHandler") != null);
		}
	}

	@StageDefinition(id = "TestLogin", name = "Login", service = "testservice")
	@View(target = "test/stage.jsp")
	public static class LoginStage {

		@Context
		protected IDIFContext context;

		@Execute
		public void execute() {
			// Echoes the afterloginstageid request parameter.
			context.addStageResult("afterLogin", context.getRequest().getParameter("afterloginstageid"));
		}
	}

	@StageDefinition(id = "TestThrow", name = "Throw", service = "testservice")
	public static class ThrowStage {

		@Execute
		public void execute() {
			// Always throws, to exercise the stage failure path.
			throw new IllegalStateException("The stage failed");
		}
	}

	@StageDefinition(id = "TestPrivate", name = "Private", service = "testservice")
	@View(target = "test/stage.jsp")
	public static class PrivateStage {

		@Execute
		public void execute() {
		}
	}
}
