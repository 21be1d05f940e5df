<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.*, mellevex.imsession.IMSession, mellevex.scheduler.SchedulerInterface"
%><%-- The PACS's calls: cOp=orderChangeState (id, the new values as colid parameters, e.g. 0ZST),
orderDelete (id), getExistingOrders (accession, importToPacs=true sends them to the PACS). --%><%
IMSession is = IMSession.create(request, response, out);
String op = request.getParameter("cOp"), id = request.getParameter("id");
boolean ok = false;
List<String> ids = null;
if ("orderChangeState".equals(op)) {
    Properties values = new Properties();
    for (Enumeration<String> en = request.getParameterNames(); en.hasMoreElements();) {
        String n = en.nextElement();
        if (n.startsWith("0")) values.setProperty(n, request.getParameter(n));
    }
    ok = SchedulerInterface.orderChangeState(id, values);
} else if ("orderDelete".equals(op)) {
    ok = SchedulerInterface.orderDelete(id);
} else if ("getExistingOrders".equals(op)) {
    ids = SchedulerInterface.getExistingOrders(request.getParameter("accession"), is,
        "true".equals(request.getParameter("importToPacs")));
    ok = ids != null;
}
out.println("#Result=" + (ok ? "OK" : "ERROR"));
if (ids != null) out.println("#Orders=" + String.join("\t", ids));
%>
