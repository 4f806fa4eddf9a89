/*
 * AJAX event handlers, each reached by its event name, returning different kinds of value (a plain
 * map, a JSONResponseMap, a Boolean, or an exception) so the tests can check how each is answered.
 * The captcha method declares the form ajaxcaptcha, and the features event reads back whether that
 * captcha feature is active on this stage instance.
 */
package pt.bratevex.dif.test.stages;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.Captcha;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.presentation.ajax.JSONResponseMap;

/**
 * AJAX events.
 */
@StageDefinition(name = "AJAX", service = "testservice")
public class TestAjax {

	@Parameter(constraints = "required")
	protected String name;

	@OnAJAX("hello")
	public Map<String, Object> hello(IDIFContext context) {
		Map<String, Object> result = new HashMap<String, Object>();
		// A missing name would give "Hello null"; the parameter is declared required.
		result.put("greeting", "Hello " + name);
		return result;
	}

	@OnAJAX("raw")
	public JSONResponseMap raw() {
		JSONResponseMap map = new JSONResponseMap();
		map.put("raw", true);
		return map;
	}

	@Captcha(formName = "ajaxcaptcha")
	public boolean captchaOn() {
		return true;
	}

	@OnAJAX("features")
	public Boolean features(IDIFContext context) {
		return context.getResponse().getStageInstance().isFeatureActive("captcha_field_present:ajaxcaptcha");
	}

	@OnAJAX("fail")
	public String fail() {
		// Always throws, to exercise the AJAX failure path.
		throw new IllegalStateException("AJAX failure");
	}
}
