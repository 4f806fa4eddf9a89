<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.apache.commons.lang.StringEscapeUtils" %>
<%@ page import="pt.bratevex.dif.controller.interfaces.IDIFResponse" %>
<%@ page import="pt.bratevex.dif.presentation.entities.system.difsso.SSORequester" %>
<%-- The SSORequester view: asks this server for an SSO token of the other server (the requestSSO
     event) and, with it, goes to the other server's SSORequestReceiver page. --%>
<%
	IDIFResponse difResponse = (IDIFResponse) request.getAttribute("DIFResponseAttribute");
	SSORequester stage = (SSORequester) request.getAttribute("stage");
	String userID = difResponse.getRequest().getSession().isLogged() ? difResponse.getRequest().getSession().getUser().getID() : "";
	String serverURL = request.getParameter("serverURL") == null ? "" : request.getParameter("serverURL");
	String stageID = request.getParameter("stageID") == null ? "" : request.getParameter("stageID");
	String stageParameters = request.getParameter("stageParameters") == null ? "" : request.getParameter("stageParameters");
%>
<!DOCTYPE html>
<html>
<head><title>SSO</title></head>
<body>
<p id="ssoMessage"></p>
<script>
	var query = "serverURL=" + encodeURIComponent("<%= StringEscapeUtils.escapeJavaScript(serverURL) %>")
		+ "&stageID=" + encodeURIComponent("<%= StringEscapeUtils.escapeJavaScript(stageID) %>")
		+ "&stageParameters=" + encodeURIComponent("<%= StringEscapeUtils.escapeJavaScript(stageParameters) %>");
	fetch("<%= request.getContextPath() %>/ajax/SSORequester/requestSSO?" + query, { method: "POST", credentials: "same-origin" })
		.then(function(answer) { return answer.json(); })
		.then(function(answer) {
			var result = answer.result;
			if (result && result.success) {
				window.location = result.redirectURL + "&tokenID=" + encodeURIComponent(result.tokenID)
					+ "&userID=" + encodeURIComponent("<%= StringEscapeUtils.escapeJavaScript(userID) %>")
					+ "&destinationStageID=" + encodeURIComponent("<%= StringEscapeUtils.escapeJavaScript(stageID) %>")
					+ "<%= StringEscapeUtils.escapeJavaScript(stage.getDestinationStageParametersEncoded()) %>";
			} else {
				document.getElementById("ssoMessage").textContent = result ? result.errorMessage : "SSO failed";
			}
		});
</script>
</body>
</html>
