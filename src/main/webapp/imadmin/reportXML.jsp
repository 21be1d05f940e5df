<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession, mellevex.exception.*, mellevex.http.tabs.TabBean, mellevex.jsputil.LayoutXmlToolbox, mellevex.layout.LayoutPart, mellevex.util.*"
%><%-- Layout admin: the layouts, images and validators of a layout type, and which
layout and validator the system, a group or a user gets. --%><%
IMSession is = IMSession.create(request, response, out);
String error = null, title = "Error", back = "reportXML.jsp";
try {
    LayoutXmlToolbox.handleCopySettings(is);
    if (LayoutXmlToolbox.checkAndDoOper(is)) return;
} catch (IMMessageBoxException e) {
    error = e.getMessage();
    title = e.getTitle();
    back = e.getBackUrl();
} catch (IMException e) {
    error = Helper.htmlEncode(e.getMessage());
}
String lt = is.imRequest.getVal("cLayoutType", "report");
String user = is.imRequest.getVal("cUser", "");
String group = is.imRequest.getVal("cGroup", "");
String act = Helper.htmlEncode("reportXML.jsp?cLayoutType=" + Helper.URLEncode(lt));
String hidden = "<input type=hidden name=\"cLayoutType\" value=\"" + Helper.htmlEncode(lt) + "\">";
%><html><head><title>Layouts</title>
<% TabBean.writeStyleOnly(is); %>
<script language="javascript">
function baseName(p) { return p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1); }
function upload(f, nameField) {
    if (!f.New.value) { alert('Please choose a file.'); return; }
    f[nameField].value = baseName(f.New.value);
    f.submit();
}
function doUpload() { upload(document.uploadForm, 'cFileName'); }
function doUploadImage() { upload(document.uploadImageForm, 'cImageName'); }
function doUploadValidator() { upload(document.uploadValidatorForm, 'cValidatorName'); }
function doRefresh() {
    var e = (window.event && window.event.target) || document.activeElement;
    if (e && e.form) e.form.submit();
}
</script></head><body>
<% if (error != null) {
    MessageBox mb = new MessageBox(title, "");
    mb.setMessage(error);
    mb.addButton(new Button(back, "OK", "OK"));
    mb.print(out);
} %>
<form method=get action="reportXML.jsp">Layout type: <select name="cLayoutType" onChange="this.form.submit()">
<% for (int i = 0; i < LayoutPart.LAYOUTTYPES.size(); i++) { String t = LayoutPart.LAYOUTTYPES.get(i); %>
<option value="<%= t %>"<%= t.equals(lt) ? " selected" : "" %>><%= Helper.htmlEncode(LayoutPart.LAYOUTTYPENAMES.get(i)) %>
<% } %>
</select> Group: <input name="cGroup" value="<%= Helper.htmlEncode(group) %>"> User: <input name="cUser" value="<%= Helper.htmlEncode(user) %>">
<input type=submit value="Show"></form>
<h3>Layouts</h3>
<table>
<tr><td>Upload a layout:</td><%= LayoutXmlToolbox.getUploadFormTD(is, lt, "  ") %></tr>
<tr><td>System:</td><td><form method=post action="<%= act %>"><input type=hidden name="op" value="default"><%= hidden %>
<%= LayoutXmlToolbox.getSystemXmlComboBox(is, lt, "  ", true, LayoutXmlToolbox.getXmlName(lt, LayoutXmlToolbox.SYSTEMSETTING, null)) %></form></td>
<td><%= LayoutXmlToolbox.getCopySettingTD(lt, LayoutXmlToolbox.SYSTEMSETTING, null) %></td></tr>
<% if (group.length() > 0) { %>
<tr><td>Group <%= Helper.htmlEncode(group) %>:</td><td><form method=post action="<%= act %>"><input type=hidden name="op" value="default"><%= hidden %>
<input type=hidden name="cGroup" value="<%= Helper.htmlEncode(group) %>">
<%= LayoutXmlToolbox.getGroupXmlComboBox(is, lt, "  ", true, LayoutXmlToolbox.getXmlName(lt, LayoutXmlToolbox.GROUPSETTING, group)) %></form></td>
<td><%= LayoutXmlToolbox.getCopySettingTD(lt, LayoutXmlToolbox.GROUPSETTING, group) %></td></tr>
<% } String u = user.length() > 0 ? user : is.regID; %>
<tr><td>User <%= Helper.htmlEncode(u) %>:</td><td><form method=post action="<%= act %>"><input type=hidden name="op" value="default"><%= hidden %>
<input type=hidden name="cUser" value="<%= Helper.htmlEncode(u) %>">
<%= LayoutXmlToolbox.getUserXmlComboBox(is, lt, "  ", true, LayoutXmlToolbox.getXmlName(lt, LayoutXmlToolbox.USERSETTING, u)) %></form></td>
<td><%= LayoutXmlToolbox.getCopySettingTD(lt, LayoutXmlToolbox.USERSETTING, u) %></td></tr>
<tr><td>Latest upload:</td><td><% String latest = LayoutXmlToolbox.getLatestXml(is, lt); %><%= latest == null ? "-" : Helper.htmlEncode(latest) %></td></tr>
</table>
<h3>Images</h3>
<table>
<tr><td>Upload an image:</td><%= LayoutXmlToolbox.getUploadImageFormTD(is, lt, "  ") %></tr>
<% String images = LayoutXmlToolbox.getImageComboBox(is, "  "); if (images != null) { %>
<tr><td>Delete an image:</td><td><form method=post action="<%= act %>"><input type=hidden name="op" value="delImage"><%= hidden %>
<%= images %><input type=submit value="Delete"></form></td></tr>
<% } %>
</table>
<h3>Validators</h3>
<table>
<tr><td>Upload a validator:</td><%= LayoutXmlToolbox.getUploadValidatorFormTD(is, lt, "  ") %></tr>
<tr><td>Delete a validator:</td><td><form method=post action="<%= act %>"><input type=hidden name="validatorOp" value="delete"><%= hidden %>
<%= LayoutXmlToolbox.getValidatorComboBox(is, lt, "  ") %><input type=submit value="Delete"></form></td></tr>
<tr><td>System:</td><td><form method=post action="<%= act %>"><input type=hidden name="validatorOp" value="default"><%= hidden %>
<input type=hidden name="cValUser" value="@system">
<%= LayoutXmlToolbox.getValidatorSelectorComboBox(is, lt, "  ", false) %><input type=submit value="Set"></form></td></tr>
<tr><td>Mine (<%= Helper.htmlEncode(is.regID) %>):</td><td><form method=post action="<%= act %>"><input type=hidden name="validatorOp" value="default"><%= hidden %>
<input type=hidden name="cValUser" value="<%= Helper.htmlEncode(is.regID) %>">
<%= LayoutXmlToolbox.getValidatorSelectorComboBox(is, lt, "  ", true) %><input type=submit value="Set"></form></td></tr>
</table>
</body></html>
