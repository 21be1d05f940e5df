<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.scheduler.SchedulerInterface, mellevex.tables.*"
%><%-- The order table (calendar + unscheduled list) of [timeFrom, timeTo), YYYYMMDD. --%><%
IMSession is = IMSession.create(request, response, out);
TableParams tp = new TableParams();
tp.setDefaultPage(1);
tp.setDefaultPageSize(-1);
TableDescriptor td = new TableDescriptor();
td.setTableParams(tp);
td.setTablePackage("mellevex.imtables");
td.setTableProperties(new TableProperties());
td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
SchedulerInterface.sendOrderTable(is, td, tp, request.getParameter("timeFrom"), request.getParameter("timeTo"));
%>
