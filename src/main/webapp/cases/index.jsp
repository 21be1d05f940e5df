<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.*, mellevex.imsession.*, mellevex.jsputil.WorklistToolbox, mellevex.util.Syslog"
%><%-- Prefetch: pushes the user's (or the user's group's) prefetch list and the lists forwarded to
the client's address, outside the blocked hours of $CONF/preftime.txt; cPrefetchLite=true for the lite lists. --%><%
IMSession is = IMSession.create(request, response, out);
if (WorklistToolbox.prefetchEnabled()) {
    Set<String> pushed = new HashSet<String>();
    Syslog log = new Syslog("prefetch", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    boolean lite = "true".equals(request.getParameter("cPrefetchLite"));
    WorklistToolbox.pushUser(is, pushed, log, is.regID, lite);
    WorklistToolbox.pushFwdPrefLists(is, pushed, log, is.regIP, lite);
}
%>
