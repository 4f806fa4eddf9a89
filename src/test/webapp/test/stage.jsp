<%@ page contentType="text/plain; charset=UTF-8" %><%@ page import="pt.bratevex.dif.controller.interfaces.IDIFResponse" %><%
	IDIFResponse difResponse = (IDIFResponse) request.getAttribute("DIFResponseAttribute");
%>stage=<%= difResponse.getRequest().getStage() %>
results=<%= new java.util.TreeMap<String, Object>(difResponse.getStageResults()) %>
errors=<%= difResponse.getStageInstance().getParameterErrors().getAllParameterErrors().keySet() %>
