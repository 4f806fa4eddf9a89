package pt.bratevex.dif.test;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SingleSignOnTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	@Test
	void explore() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		String port = WebAppTestSupport.url("").substring("http://".length());
		System.out.println("LOGIN " + WebAppTestSupport.get(client, "/page/TestHome?_user=admin&_pass=adminpass").body());
		System.out.println("PAGE " + WebAppTestSupport.get(client, "/page/SSORequester?serverURL=" + port + "&stageID=TestPrivate").body());
		String ajax = WebAppTestSupport.post(client, "/ajax/SSORequester/requestSSO?serverURL=" + port + "&stageID=TestPrivate", "application/x-www-form-urlencoded", "").body();
		System.out.println("AJAX " + ajax);
		org.json.JSONObject r = new org.json.JSONObject(ajax).getJSONObject("result");
		HttpClient other = WebAppTestSupport.newClient();
		var resp = other.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(r.getString("redirectURL") + "&tokenID=" + java.net.URLEncoder.encode(r.getString("tokenID"), "UTF-8") + "&userID=admin&destinationStageID=TestPrivate")).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
		System.out.println("RECV " + resp.statusCode() + " " + resp.body());
		System.out.println("RECV2 " + WebAppTestSupport.get(other, "/page/SSORequestReceiver").body());
		System.out.println("AJAX2 " + WebAppTestSupport.get(other, "/ajax?stage=SSORequestReceiver&_event=ssoRequestAjaxHandlerId&userID=nobody&destinationStageID=TestHome").body());
		System.out.println("AJAX3 " + WebAppTestSupport.get(other, "/ajax?stage=SSORequestReceiver&_event=ssoRequestAjaxHandlerId").body());
	}
}
