/*
 * A form stage whose handlers are tied to forms by name: myform has submit, save and validation
 * handlers, ajaxform has an AJAX submit, and captchaform has a captcha-protected submit. Each
 * handler records the single value parameter, so the tests can see which ones ran.
 */
package pt.bratevex.dif.test.stages;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.Captcha;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAXSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmitSaveAction;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmitValidationLogic;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;

/**
 * Form events.
 */
@StageDefinition(name = "Form", service = "testservice")
@View(target = "test/stage.jsp")
public class TestForm {

	@Context
	protected IDIFContext context;

	@Parameter
	protected String value;

	@Execute
	public void execute() {
		context.addStageResult("executed", true);
		// Reports whether the captcha feature for captchaform is active on this stage instance.
		context.addStageResult("captchaFeature", context.getResponse().getStageInstance().isFeatureActive("captcha_field_present:captchaform"));
	}

	@OnSubmit("myform")
	public void submit() {
		context.addStageResult("submitted", value);
	}

	@OnSubmitSaveAction("myform")
	public void save() {
		context.addStageResult("saved", value);
	}

	@OnSubmitValidationLogic("myform")
	public Map<String, String> validate() {
		Map<String, String> errors = new HashMap<String, String>();
		// Only the exact value "bad" adds an error, keyed by the field name; otherwise the map
		// stays empty.
		if ("bad".equals(value)) {
			errors.put("value", "bad value");
		}
		return errors;
	}

	@OnAJAXSubmit("ajaxform")
	public Map<String, Object> ajaxSubmit() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("ajaxSubmitted", value);
		return result;
	}

	@OnSubmit("captchaform")
	@Captcha
	public void captchaSubmit() {
		context.addStageResult("captchaSubmitted", true);
	}

	@Captcha
	public String misusedCaptcha() {
		return null;
	}
}
