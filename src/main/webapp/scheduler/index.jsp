<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.*, mellevex.imsession.IMSession, mellevex.scheduler.SchedulerInterface"
%><%-- The scheduler client's calls: cOp names the SchedulerInterface entry, the other parameters are
named as that entry's parameters (filters of sendOtherTable as qf_<colid>, putLabel's cOp as labelOp). setCalendarSettings has its
own page (it stores every request parameter). --%><%!
static boolean bool(HttpServletRequest r, String n) {
    return "true".equals(r.getParameter(n));
}
static String[] vals(HttpServletRequest r, String n) {
    String[] v = r.getParameterValues(n);
    return v == null ? new String[0] : v;
}
%><%
IMSession is = IMSession.create(request, response, out);
String op = request.getParameter("cOp");
String timeFrom = request.getParameter("timeFrom"), timeTo = request.getParameter("timeTo");
if ("schedule".equals(op)) {
    SchedulerInterface.schedule(is, request.getParameter("id"), request.getParameter("version"),
        request.getParameter("devProcId"), request.getParameter("startTime"), request.getParameter("endTime"),
        bool(request, "wholeDay"), bool(request, "allowOverwrite"), bool(request, "unscheduleOverwritten"),
        request.getParameter("reason"), timeFrom, timeTo, bool(request, "ignoreWarns"));
} else if ("unSchedule".equals(op)) {
    SchedulerInterface.unSchedule(is, request.getParameter("id"), request.getParameter("version"),
        request.getParameter("reason"), timeFrom, timeTo, bool(request, "ignoreWarns"));
} else if ("createBlock".equals(op)) {
    SchedulerInterface.createBlock(is, vals(request, "devProcIds"), request.getParameter("timeMode"),
        request.getParameter("blockStart"), request.getParameter("blockEnd"),
        request.getParameter("fromDateRecurr"), request.getParameter("toDateRecurr"),
        bool(request, "allowOverwrite"), bool(request, "unscheduleOverwritten"),
        request.getParameter("blockNote"), timeFrom, timeTo);
} else if ("sendOtherTable".equals(op)) {
    Properties filter = new Properties();
    for (Enumeration<String> en = request.getParameterNames(); en.hasMoreElements();) {
        String n = en.nextElement();
        if (n.startsWith("qf_")) filter.setProperty(n.substring(3), request.getParameter(n));
    }
    SchedulerInterface.sendOtherTable(is, request.getParameter("tableID"), request.getParameter("emptyIDColumn"),
        vals(request, "colids"), vals(request, "sort"), filter, request.getParameter("layoutTableName"));
} else if ("checkAdminVersion".equals(op)) {
    SchedulerInterface.checkAdminVersion(is);
} else if ("sendServerTime".equals(op)) {
    SchedulerInterface.sendServerTime(is);
} else if ("sendFormats".equals(op)) {
    SchedulerInterface.sendFormats(is);
} else if ("sendLists".equals(op)) {
    SchedulerInterface.sendLists(is);
} else if ("sendReasons".equals(op)) {
    SchedulerInterface.sendReasons(is);
} else if ("sendConfig".equals(op)) {
    SchedulerInterface.sendConfig(is);
} else if ("sendCalendarSettings".equals(op)) {
    SchedulerInterface.sendCalendarSettings(is);
} else if ("putLabel".equals(op)) {
    SchedulerInterface.putLabel(is, request.getParameter("headerTo"), request.getParameter("labelOp"));
} else if ("generateOtherCheckInOrders".equals(op)) {
    SchedulerInterface.generateOtherCheckInOrders(is, request.getParameter("c0ZID"),
        request.getParameter("c0ZPI"), request.getParameter("c0ZSS"));
}
%>
