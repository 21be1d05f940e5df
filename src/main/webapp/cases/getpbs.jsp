<%@ page trimDirectiveWhitespaces="true" import="mellevex.imsession.IMSession, mellevex.jsputil.GetpbsToolbox"
%><%-- Opens studies in the viewer client: the application/pb-study header lines, or the error page. --%><%
IMSession is = IMSession.create(request, response, out);
GetpbsToolbox tb = new GetpbsToolbox(is);
tb.collectAndCheckStudiesToOpen();
tb.sendResponse();
%>
