<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession, mellevex.scheduler.SchedulerInterface"
%><%-- Order correction for a PACS study: called with ACCN, PANM, PAID, ..., cBack it stores them as a
context and comes back with cContext; then the summary and the selection for cOp (Device, Procedure,
Patient, Referrer). --%><%
IMSession is = IMSession.create(request, response, out);
if (request.getParameter("cContext") == null) {
    response.sendRedirect("correction.jsp?cContext=" + SchedulerInterface.remapAndWritePACSParams(is));
    return;
}
%><html><body>
<%
SchedulerInterface.createCorrectionSelected(is);
SchedulerInterface.createCorrection(is);
%>
</body></html>
