<%@ page contentType="text/html; charset=UTF-8"
    import="mellevex.imsession.IMSession, mellevex.jsputil.EditToolbox, mellevex.exception.IMMessageBoxException, mellevex.imtables.IMBaseFieldManager, mellevex.util.*"
%><%-- Batch edit. Step 1 checks the studies cGr (shortcuts, read-only, orders, locks) and locks them;
step 2 (cSave=true, cContext of step 1) saves the fields posted under their colids. --%><%
IMSession is = IMSession.create(request, response, out);
try {
    if ("true".equals(is.imRequest.getVal("cSave"))) {
        EditToolbox.saveBatchEdit(is);
    } else if (EditToolbox.checkBatchEditStudies(is)) { %>
<form method="post" action="batchEdit.jsp"><input type="hidden" name="cContext" value="<%= Helper.htmlEncode(is.imRequest.m_context) %>">
<input type="hidden" name="cSave" value="true"><table>
<%      for (String c : EditToolbox.allEditColids) { %>
<tr><td><input type="checkbox" onclick="this.form['<%= c %>'].disabled=!this.checked"> <%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(c)) %></td>
<td><input name="<%= c %>" disabled></td></tr>
<%      } %>
<tr><td><input type="checkbox" name="cMode" value="Hard"> Shred</td><td><input type="submit" value="Save"></td></tr></table></form>
<%  }
} catch (IMMessageBoxException e) {
    MessageBox mb = new MessageBox(e.getTitle(), "50%");
    mb.setMessage(e.getMessage());
    mb.addButton(new Button(e.getBackUrl(), "Back", ""));
    mb.print(out);
}
%>
