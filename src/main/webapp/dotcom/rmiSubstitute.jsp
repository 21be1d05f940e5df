<%@ page session="false" trimDirectiveWhitespaces="true" import="mellevex.http.RMISubstitute"
%><%-- Devices call static methods here (RMISubstitute.invokeThere); outside the login, the caller IP is checked. --%><%
RMISubstitute.invokeHere(request, response, out);
%>