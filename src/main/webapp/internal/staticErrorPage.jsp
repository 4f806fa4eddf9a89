<%@ page contentType="text/html; charset=UTF-8" isErrorPage="false" %>
<%-- The page shown when a request fails and no error stage can answer it. --%>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>The request could not be served</h1>
<p><%= request.getAttribute("DIFResponseAttribute") == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(((pt.bratevex.dif.controller.interfaces.IDIFResponse) request.getAttribute("DIFResponseAttribute")).getStageResults().get("Exception"))) %></p>
</body>
</html>
