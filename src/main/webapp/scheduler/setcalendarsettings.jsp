<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession, mellevex.scheduler.SchedulerInterface"
%><%-- Stores every request parameter as the user's calendar setting. --%><%
SchedulerInterface.setCalendarSettings(IMSession.create(request, response, out));
%>
