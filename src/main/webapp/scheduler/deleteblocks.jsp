<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession, mellevex.scheduler.SchedulerInterface"
%><%-- Deletes the blocks of group groupID in [deleteFrom, deleteTo]; then the table of [timeFrom, timeTo). --%><%
SchedulerInterface.deleteBlocks(IMSession.create(request, response, out));
%>
