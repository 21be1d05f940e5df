/*
 * Handles admin requests that manage layout XML files, admin images and layout validators, and
 * builds the HTML form and select fragments that post those requests. checkAndDoOper reads "op"
 * (or "c_op") from the multipart request and dispatches: it records a default layout for a user,
 * group or the system, checks and moves an uploaded layout XML into the layout directory, or adds
 * or removes an admin image; with no op it hands over to the validator handler, which deletes,
 * stores and compiles, or assigns validator sources. The upload forms emit the hidden field names
 * these handlers read, so the two sides must change together. Settings are keyed by the user id,
 * "#" plus the group id, or "@system", both in checkAndDoOper and in getXmlName/setXmlName.
 * Subtypes are grouped by short layout type once at class load, and getCopySettingTD and
 * handleCopySettings use that grouping to copy one subtype's chosen XML to its sibling subtypes.
 */
package mellevex.jsputil;

import com.sun.tools.javac.Main;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the class keeps no per-request state; the two static collections are
 * filled once at class load and are only read afterwards.
 */
public class LayoutXmlToolbox {

    /**
     * Value and label pairs for the fixed entries at the top of the layout select boxes; the
     * values do not end in ".xml", so they cannot clash with the listed file names.
     */
    public static final String BUILTIN = "@builtin@";
    public static final String BUILTINLABEL = "Built in default";
    public static final String SYSTEM = "@system@";
    public static final String SYSTEMLABEL = "System default";
    public static final String GROUP = "@group@";
    public static final String GROUPLABEL = "Group default";
    /**
     * Short layout types whose subtypes may share one layout setting; it holds only the short type
     * of "report".
     */
    static final Set<String> COPYABLELAYOUTGROUPS = new HashSet<String>();
    /**
     * Maps each short type in COPYABLELAYOUTGROUPS to every full type in LayoutPart.LAYOUTTYPES
     * that shortens to it, including the type itself.
     */
    static final Map<String,Set<String>> LAYOUTSUBTYPESMAP = new HashMap<String,Set<String>>();

    /**
     * Setting scopes accepted by getXmlName and setXmlName; the copy link and handleCopySettings
     * also build the parameter name "c" + scope, so "User" reads cUser and "Group" reads cGroup,
     * the same parameters checkAndDoOper reads.
     */
    public static final String USERSETTING = "User";
    public static final String GROUPSETTING = "Group";
    public static final String SYSTEMSETTING = "System";


    static {
        COPYABLELAYOUTGROUPS.add(LayoutPart.getShortLayoutType("report"));
        Set<String> subTypes;
        for (String shortLayoutType : COPYABLELAYOUTGROUPS) {
            // A new set for each short type, so the map values never share one set.
            subTypes = new HashSet<String>();
            for (String layoutType : LayoutPart.LAYOUTTYPES) {
                if (shortLayoutType.equals(LayoutPart.getShortLayoutType(layoutType))) {
                    subTypes.add(layoutType);
                }
            }
            LAYOUTSUBTYPESMAP.put(shortLayoutType, subTypes);
        }
    }


    /**
     * Returns true only when a redirect was sent; it returns false when no op was given (the
     * validator handler ran instead) or when the isNetscape check holds, so the caller renders the
     * page itself. An unknown op throws IMException.
     */
    public static boolean checkAndDoOper(IMSession session) throws IOException, IMException {
        // The layout type defaults to "report" when the request does not name one.
        String layoutType = session.imRequest.getVal("cLayoutType", "report");
        MultipartRequest mpRequest = session.getMpRequest();
        String cUser = mpRequest.getParameter("cUser");
        String cGroup = mpRequest.getParameter("cGroup");
        // Scope precedence for the "default" op and the redirect is user, then group, then system;
        // a blank cUser falls back to the session's regID but leaves userSpecific false.
        boolean userSpecific = true;
        if (cUser == null || cUser.equals("")) {
            cUser = session.regID;
            userSpecific = false;
        }
        boolean groupSpecific = true;
        if (cGroup == null || cGroup.equals("")) {
            groupSpecific = false;
        }

        String op = mpRequest.getParameter("op");
        if (op == null) {op = mpRequest.getParameter("c_op");}
        // With neither "op" nor "c_op" present the request is taken as a validator request; the
        // validator upload form posts validatorOp2 and no op, which lands here.
        if (op == null) {
            checkAndDoValidatorOper(session);
            return false;
        }
        if ("default".equals(op)) {
            // Read from the plain request, not the multipart one; only an empty value is rejected,
            // and a missing (null) value is passed on as is.
            String cFileName = session.request.getParameter("cFileName");
            if (cFileName != null && cFileName.length() == 0) {
                throw new IMException("Missing parameter: cFileName!");
            }
            // Owner key examples: user "u1" is stored under "u1", group "g1" under "#g1", and with
            // neither given under "@system", matching setXmlName.
            if (userSpecific) {
                LayoutCache.setUserLayoutXmlName(layoutType, cUser, cFileName);
            } else if (groupSpecific) {
                LayoutCache.setUserLayoutXmlName(layoutType, "#" + cGroup, cFileName);
            } else {
                LayoutCache.setUserLayoutXmlName(layoutType, "@system", cFileName);
            }
        } else if ("upload".equals(op)) {
            // The "New" value is used as a local file path of the uploaded content; when it is
            // null nothing is stored and control goes straight to the redirect.
            String sourceFile = mpRequest.getParameter("New");
            String destFile = mpRequest.getParameter("cFileName");
            if (sourceFile != null) {
                File newfile = new File(sourceFile);
                // A missing or zero-byte file is rejected before any parsing is tried.
                if (!newfile.exists() || newfile.length() == 0) {
                    throw new IMGeneralException(
                         "Missing parameter: No valid file selected!",
                         "imadmin/dicomsrv.jsp", "Upload failed",
                         "/imadmin/reportXML.jsp");
                }

                // The file is parsed as the requested layout type, checked, and its declared type
                // must equal the requested one; a failure from parsing or checking reports its
                // message, while any other exception gives a generic "not a layout file" error.
                try {
                    LayoutRoot lr = LayoutRoot.parseFile(newfile.getAbsolutePath(), layoutType);
                    lr.check();
                    if (!layoutType.equals(lr.getLayoutType())) {
                        throw new IMGeneralException(
                         "The XML file seems to be a " + lr.getLayoutType() + " layout.",
                         "imadmin/dicomsrv.jsp", "Upload failed",
                         "/imadmin/reportXML.jsp");
                    }
                } catch (IMException e) {
                        throw new IMGeneralException(
                         "The XML file seems to contain error(s): " + e.getMessage(),
                         "imadmin/dicomsrv.jsp", "Upload failed",
                         "/imadmin/reportXML.jsp");
                } catch (Exception e) {
                    throw new IMGeneralException(
                         "The file doesn't look like a valid Layout XML file!",
                         "imadmin/dicomsrv.jsp", "Upload failed",
                         "/imadmin/reportXML.jsp");
                }

                // The target name is needed only after the content has passed the checks.
                if (destFile == null) {
                    throw new IMException("Missing parameter: cFileName!");
                }
                // keep only the file name part of the client-side path
                int last = Math.max(destFile.lastIndexOf('/'), destFile.lastIndexOf('\\'));
                // For example "C:\docs\ward" becomes "ward" and then "ward.xml" below; a name
                // already ending in ".xml" is left as is.
                if (last > -1) {destFile = destFile.substring(last + 1);}
                if (!destFile.endsWith(".xml")) {
                    destFile += ".xml";
                }
                String oldPath = newfile.getAbsolutePath();
                String newPath = new File(LayoutCache.getXmlFileName(layoutType, destFile)).getAbsolutePath();
                // File.renameTo returns false instead of throwing when the move is not possible,
                // for example across file systems or into an unwritable directory; that case
                // becomes an upload error and nothing is proliferated.
                if (!newfile.renameTo(new File(LayoutCache.getXmlFileName(layoutType, destFile)))) {
                    throw new IMGeneralException(
                         "The layout could not be stored as " + Helper.htmlEncode(destFile) + ".",
                         "imadmin/dicomsrv.jsp", "Upload failed",
                         "/imadmin/reportXML.jsp");
                }
                // Runs only after a successful move, with both the former and the new absolute
                // path.
                DotcomToolbox.proliferateFile(oldPath);
                DotcomToolbox.proliferateFile(newPath);
            }
        } else if ("uploadImage".equals(op)) {
            String sourceFile = mpRequest.getParameter("New");
            // The image name comes from the cImageName field and is cut to its last path segment
            // in the same way as a layout file name; storing is left to
            // AttachmentManager.createAdmin.
            String destFile = mpRequest.getParameter("cImageName");
            if (sourceFile != null) {
                int last = Math.max(destFile.lastIndexOf('/'), destFile.lastIndexOf('\\'));
                if (last > -1) {destFile = destFile.substring(last + 1);}
                try {
                    AttachmentManager.createAdmin(destFile, sourceFile, true, false);
                } catch (IMException e) {
                    // The manager's message is HTML-encoded because it is placed into the error
                    // page.
                    throw new IMGeneralException(Helper.htmlEncode(e.getMessage()),
                         "imadmin/dicomsrv.jsp", "Upload failed",
                         "/imadmin/reportXML.jsp");
                }
            }
        } else if ("delImage".equals(op)) {
            // Any directory part is removed from the name when present; a missing name reaches
            // AttachmentManager.deleteAdmin as null.
            String imageName = mpRequest.getParameter("cImageName");
            if (imageName != null) {
                int last = Math.max(imageName.lastIndexOf('/'), imageName.lastIndexOf('\\'));
                if (last > -1) {imageName = imageName.substring(last + 1);}
            }
            try {
                AttachmentManager.deleteAdmin(imageName);
            } catch (IMException e) {
                throw new IMGeneralException(Helper.htmlEncode(e.getMessage()),
                         "imadmin/dicomsrv.jsp", "Delete failed",
                         "/imadmin/reportXML.jsp");
            }
        } else {
            // The message carries the session's string form along with the unknown op.
            throw new IMException("Unknown operation: " + op + " ... " + Helper.session2String(session));
        }
        String back = null;
        if (null == session.request.getHeader("Referer")) {back = "javascript:self.history.back();";}
        // Sends the browser back to the admin page in the same scope, for example
        // "reportXML.jsp?cLayoutType=report&cGroup=g1" after a group default was set.
        if (!session.isNetscape()) {
            String dest = "";
            if (userSpecific) {dest = "&cUser=" + cUser;
            } else if (groupSpecific) {dest = "&cGroup=" + cGroup;}
            session.response.sendRedirect("reportXML.jsp?cLayoutType=" + layoutType + dest);
            return true;
        }
        // Instead of redirecting, an HTML comment with the user agent is written and the caller
        // continues rendering.
        session.out.println("<!--Netscape 4.79 sux " + session.userAgent + "-->");
        return false;
    }
    /**
     * Does nothing when neither validatorOp nor validatorOp2 is present; the delete and upload
     * branches cut cValidatorName to its last path segment before building file names from it.
     */
    private static void checkAndDoValidatorOper(IMSession session)
    throws IMException, IOException {
        String layoutType = session.imRequest.getVal("cLayoutType", "report");
        MultipartRequest mpRequest = session.getMpRequest();
        String op = mpRequest.getParameter("validatorOp");
        if (op == null) {op = mpRequest.getParameter("validatorOp2");}
        if (op != null) {
            String cValidatorName = mpRequest.getParameter("cValidatorName");
            if ("delete".equals(op)) {
                if (cValidatorName != null) {
                    int last = Math.max(cValidatorName.lastIndexOf('/'), cValidatorName.lastIndexOf('\\'));
                    if (last > -1) {cValidatorName = cValidatorName.substring(last + 1);}
                }
                // The source and compiled class are removed independently; a file that does not
                // exist is skipped, and the result of delete is not checked.
                File src = new File(Validator.getValidatorSourceFileName(layoutType, cValidatorName));
                if (src.exists()) {
                    src.delete();
                }
                File clazz = new File(Validator.getValidatorClassFileName(layoutType, cValidatorName));
                if (clazz.exists()) {
                    clazz.delete();
                }

            } else if ("upload".equals(op)) {
                // Without an uploaded file the upload op does nothing; otherwise the file is moved
                // under the name from cValidatorName, which defaults to "uploaded.java" in the
                // upload form.
                String sourceFile = mpRequest.getParameter("New");
                if (sourceFile != null) {
                    File newfile = new File(sourceFile);
                    int last = Math.max(cValidatorName.lastIndexOf('/'), cValidatorName.lastIndexOf('\\'));
                    if (last > -1) {cValidatorName = cValidatorName.substring(last + 1);}
                    if (!newfile.renameTo(new File(Validator.getValidatorSourceFileName(layoutType, cValidatorName)))) {
                        throw new IMGeneralException(
                         "The validator could not be stored as " + Helper.htmlEncode(cValidatorName) + ".",
                         "imadmin/dicomsrv.jsp", "Upload failed",
                         "/imadmin/reportXML.jsp?cLayoutType=" + layoutType);
                    }
                    // The in-process Java compiler writes its messages into this buffer, which is
                    // shown inside a pre block when the exit code is non-zero.
                    StringWriter outString = new StringWriter();
                    // The class path is the CLASSPATH setting joined with ":" to VAR +
                    // "/Validators", and classes are written below the base validator directory
                    // for the layout type.
                    String[] compileArgArray = {
                        "-classpath", IMEnvBase.getEnv("CLASSPATH") + ":" +
                                      IMEnvBase.getEnv("VAR") + "/Validators",
                        "-d", Validator.getBaseValidatorDir(layoutType),
                        Validator.getValidatorSourceFileName(layoutType, cValidatorName)
                    };
                    // The source was already moved into place, so a failed compile leaves it
                    // stored but without a new class file.
                    int resultCode = Main.compile(compileArgArray, new PrintWriter (outString));
                    if (resultCode != 0) {
                        throw new IMGeneralException(
                         "The compile command failed:<br>errorcode=" + resultCode +
                         "<br>Message:<br><pre>" + outString + "</pre>",
                         "imadmin/dicomsrv.jsp", "Compilation error",
                         "/imadmin/reportXML.jsp?cLayoutType=" + layoutType);
                    }
                }
            } else if ("default".equals(op)) {
                // "@default@" clears the chosen validator for cValUser; any other non-empty name
                // is stored for that user, while an empty name is rejected and a null one is
                // passed on.
                String valUser = session.request.getParameter("cValUser");
                if ("@default@".equals(cValidatorName)) {
                    Validator.clearUserValidatorName(layoutType, valUser);
                } else {
                    if (cValidatorName != null && cValidatorName.length() == 0) {
                        throw new IMException("Missing parameter: cValidatorName");
                    }
                    Validator.setUserValidatorName(layoutType, valUser, cValidatorName);
                }
            }
        }
    }

    /**
     * The file input's onChange copies the chosen path into cFileName, which checkAndDoOper cuts
     * to a base name; if it never fires the file is stored as "uploaded.xml". Each indent step is
     * matched by an unIndent so the caller's indent is restored.
     */
    public static String getUploadFormTD(IMSession session, String layoutType, String indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(indent + "<FORM name=\"uploadForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");
        indent = indent(indent);
        sb.append(indent + "<td valign=center>\n");
        indent = indent(indent);
        sb.append(indent + "<INPUT TYPE=\"FILE\" NAME=\"New\" onChange=\"cFileName.value = this.value;\">\n");
        sb.append(indent + "<input type=hidden name=\"cFileName\" value=\"uploaded.xml\">\n");
        sb.append(indent + "<input type=hidden name=\"cLayoutType\" value=\"" + layoutType + "\">&nbsp;\n");
        sb.append(indent + "<input type=hidden name=\"op\" value=\"upload\">&nbsp;\n");
        indent = unIndent(indent);
        sb.append(indent + "</td>\n");
        sb.append(indent + "<td valign=center>\n");
        indent = indent(indent);
        sb.append(indent + "<a href=\"javascript:doUpload()\">" + Button.getJsButton(session, "Upload", "") + "</a>\n");
        indent = unIndent(indent);
        sb.append(indent + "</td>\n");
        indent = unIndent(indent);
        sb.append(indent + "</form>\n");
        return sb.toString();
    }

    /**
     * Unlike the layout form there is no onChange on the file input, so cImageName keeps
     * "uploaded.xyz" unless something else on the page changes it.
     */
    public static String getUploadImageFormTD(IMSession session, String layoutType, String indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(indent + "<FORM name=\"uploadImageForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");
        indent = indent(indent);
        sb.append(indent + "<td valign=center nowrap>\n");
        indent = indent(indent);
            sb.append(indent + "<table cellpadding=0 cellspacing=0>\n");
            indent = indent(indent);
                sb.append(indent + "<tr>\n");
                indent = indent(indent);
                    sb.append(indent + "<td valign=center nowrap>\n");
                    indent = indent(indent);
                        sb.append(indent + "<INPUT TYPE=\"FILE\" NAME=\"New\">\n");
                        sb.append(indent + "<input type=hidden name=\"cImageName\" value=\"uploaded.xyz\">\n");
                        sb.append(indent + "<input type=hidden name=\"cLayoutType\" value=\"" + layoutType + "\">&nbsp;\n");
                        sb.append(indent + "<input type=hidden name=\"op\" value=\"uploadImage\">&nbsp;\n");
                    indent = unIndent(indent);
                    sb.append(indent + "</td>\n");
                    sb.append(indent + "<td valign=center nowrap>\n");
                    indent = indent(indent);
                        sb.append(indent + "<a href=\"javascript:doUploadImage()\">" + Button.getJsButton(session, "Upload", "") + "</a>\n");
                    indent = unIndent(indent);
                    sb.append(indent + "</td>\n");
                indent = unIndent(indent);
                sb.append(indent + "</tr>\n");
            indent = unIndent(indent);
            sb.append(indent + "</table>\n");
        indent = unIndent(indent);
        sb.append(indent + "</td>\n");
        indent = unIndent(indent);
        sb.append(indent + "</form>\n");
        return sb.toString();
    }

    /**
     * Posts validatorOp2 and no op, so checkAndDoOper finds no op and passes the request to
     * checkAndDoValidatorOper.
     */
    public static String getUploadValidatorFormTD(IMSession session, String layoutType, String indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(indent + "<FORM name=\"uploadValidatorForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");
        indent = indent(indent);
        sb.append(indent + "<td valign=center nowrap>\n");
        indent = indent(indent);
            sb.append(indent + "<table cellpadding=0 cellspacing=0>\n");
            indent = indent(indent);
                sb.append(indent + "<tr>\n");
                indent = indent(indent);
                    sb.append(indent + "<td valign=center nowrap>\n");
                    indent = indent(indent);
                        sb.append(indent + "<INPUT TYPE=\"FILE\" NAME=\"New\">\n");
                        sb.append(indent + "<input type=hidden name=\"cValidatorName\" value=\"uploaded.java\">\n");
                        sb.append(indent + "<input type=hidden name=\"cLayoutType\" value=\"" + layoutType + "\">&nbsp;\n");
                        sb.append(indent + "<input type=hidden name=\"validatorOp2\" value=\"upload\">&nbsp;\n");
                    indent = unIndent(indent);
                    sb.append(indent + "</td>\n");
                    sb.append(indent + "<td valign=center nowrap>\n");
                    indent = indent(indent);
                        sb.append(indent + "<a href=\"javascript:doUploadValidator()\">" + Button.getJsButton(session, "Upload", "") + "</a>\n");
                    indent = unIndent(indent);
                    sb.append(indent + "</td>\n");
                indent = unIndent(indent);
                sb.append(indent + "</tr>\n");
            indent = unIndent(indent);
            sb.append(indent + "</table>\n");
        indent = unIndent(indent);
        sb.append(indent + "</td>\n");
        indent = unIndent(indent);
        sb.append(indent + "</form>\n");
        return sb.toString();
    }



    /**
     * The system scope offers only the built-in entry ahead of the XML files.
     */
    public static String getSystemXmlComboBox(IMSession session, String layoutType, String indent,
                                              boolean autoRefresh, String selected) {
        return getXmlComboBox(
                 session, layoutType, indent, autoRefresh, selected,
                 new String[][] {{BUILTIN, BUILTINLABEL}});
    }

    /**
     * The group scope can fall back to the system setting or the built-in layout.
     */
    public static String getGroupXmlComboBox(IMSession session, String layoutType, String indent,
                                             boolean autoRefresh, String selected) {
        return getXmlComboBox(
                 session, layoutType, indent, autoRefresh, selected,
                 new String[][] {{SYSTEM, SYSTEMLABEL}, {BUILTIN, BUILTINLABEL}});
    }

    /**
     * The user scope offers group, system and built-in fallbacks, in that order.
     */
    public static String getUserXmlComboBox(IMSession session, String layoutType, String indent,
                                            boolean autoRefresh, String selected) {
        return getXmlComboBox(
                 session, layoutType, indent, autoRefresh, selected,
                 new String[][] {{GROUP, GROUPLABEL}, {SYSTEM, SYSTEMLABEL}, {BUILTIN, BUILTINLABEL}});
    }

    // returns null when there are no xml files and no auto refresh is wanted
    private static String getXmlComboBox(IMSession session, String layoutType, String indent,
                                         boolean autoRefresh, String selected, String[][] options) {
        String buf = null;
        String text;
        boolean empty = true;
        // With nothing selected the first fixed entry is preselected, for example GROUP in the
        // user box or BUILTIN in the system box.
        if (selected == null || "".equals(selected)) {
            selected = options[0][0];
        }
        StringBuffer sb = new StringBuffer();
        String xmlDir = LayoutCache.getXmlDir(layoutType);
        FilterNames fn = new FilterNames(".xml", 2);
        File xmlFiles[] = new File(xmlDir).listFiles(fn);
        // Sorted with String.compareTo, which is case-sensitive, so "Z.xml" is listed before
        // "a.xml".
        Arrays.sort(xmlFiles, new Comparator<File>() {public int compare(File f1, File f2) {return f1.getName().compareTo(f2.getName());} });
        text = "";
        // With autoRefresh the select calls doRefresh() on change.
        if (autoRefresh) {text = " onChange=\"doRefresh()\"";}
        sb.append(indent + "<select name=\"cFileName\"" + text + ">\n");
        indent = indent(indent);
        if (options != null) {
            for (String[] opt : options) {
                try {
                    String val = opt[0];
                    String dsp = opt[1];
                    text = "";
                    if (val.equals(selected)) {
                        text = " selected";
                    }
                    sb.append(indent + "<option value=\"" + val + "\"" +
                              text + ">" + dsp + "\n");
                } catch (Throwable th) {
                    sb.append("<!--\n" + Helper.toString(th) + "\n-->");
                }
            }
        }
        // An unlabelled optgroup keeps the file names apart from the fixed entries; these tags are
        // written without indent.
        sb.append("<optgroup>\n");
        for (int i = 0; i < xmlFiles.length; i++) {
            String xmlName = xmlFiles[i].getName();
            text = "";
            if (xmlName.equals(selected)) {
                text = " selected";
            }
            sb.append(indent + "<option value=\"" + xmlName + "\"" + text + ">" + xmlName + "\n");
            empty = false;
        }
        sb.append("</optgroup>\n");
        indent = unIndent(indent);
        sb.append(indent + "</select>\n");
        // Only XML files clear the empty flag, so with no files and no autoRefresh the method
        // returns null even though fixed entries were built.
        if (autoRefresh || !empty) {buf = sb.toString();}
        return buf;
    }

    /**
     * Returns the name of the most recently modified file with the suffix, or null when there is
     * none; because the comparison is strict, a tie keeps the earlier file in listFiles order,
     * which is unspecified.
     */
    public static String getLatestFile(String xmlDir, String suffix) {

        FilterNames fn = new FilterNames(suffix, 2);
        File xmlFiles[] = new File(xmlDir).listFiles(fn);
        if (xmlFiles.length == 0) {return null;}
        long time = xmlFiles[0].lastModified();
        String retval = xmlFiles[0].getName();
        for (int i = 1; i < xmlFiles.length; i++) {
            if (xmlFiles[i].lastModified() > time) {
                time = xmlFiles[i].lastModified();
                retval = xmlFiles[i].getName();
            }
        }
        return retval;
    }


    public static String getLatestXml(IMSession session, String layoutType) {
        String xmlDir = LayoutCache.getXmlDir(layoutType);
        return getLatestFile(xmlDir, ".xml");
    }


    /**
     * The directory is created first so that list() has a directory to read; the result is a
     * fixed-size list of bare names, not paths.
     */
    public static List<String> listFileNames(String dir, String suffix) {
        FilterNames fn = new FilterNames(suffix, 2);
        new File(dir).mkdirs();
        return Arrays.asList(new File(dir).list(fn));
    }

    /**
     * Every option carries "selected"; in a single select HTML keeps only the last of them, so the
     * last name in case-insensitive order is shown. Returns null when there are no admin images.
     */
    public static String getImageComboBox(IMSession session, String indent) {
        String buf = null;
        boolean empty = true;
        StringBuffer sb = new StringBuffer("");
        String names[] = AttachmentManager.getAdminNames();
        Helper.sortCaseInSensitive(names);
        sb.append(indent + "<select name=\"cImageName\">\n");
        indent = indent(indent);
        for (int i = 0; i < names.length; i++) {
            sb.append(indent + "<option value=\"" + names[i] + "\" selected>" + names[i] + "\n");
            empty = false;
        }
        indent = unIndent(indent);
        sb.append(indent + "</select>\n");
        if (!empty) {buf = sb.toString();}
        return buf;
    }

    /**
     * Each .java source is grouped as compiled when a class file with the same base name exists,
     * for example "Foo.java" goes to the compiled group when "Foo.class" is listed, otherwise to
     * the non-compiled group.
     */
    public static String getValidatorComboBox(IMSession session, String layoutType, String indent) {
        StringBuffer sb = new StringBuffer();
        String validatorDir = Validator.getValidatorDir(layoutType);
        List<String> javafiles = LayoutXmlToolbox.listFileNames(validatorDir, ".java");
        List<String> classfiles = LayoutXmlToolbox.listFileNames(validatorDir, ".class");
        List<String> stable = new ArrayList<String>();
        List<String> unstable = new ArrayList<String>();
        for (int i = 0; i < javafiles.size(); i++) {
            String javafile = javafiles.get(i);
            if (classfiles.contains(javafile.substring(0, javafile.length() - 5) + ".class")) {
                stable.add(javafile);
            } else {
                unstable.add(javafile);
            }
        }
        // built-in default validator, either compiled or only present as source
        boolean defaultCompiled = (new File(Validator.getDefaultValidatorFileName(layoutType, false))).exists();
        boolean defaultNonCompiled = !defaultCompiled && (new File(Validator.getDefaultValidatorFileName(layoutType, true))).exists();
        // The most recently modified source is preselected in whichever group lists it.
        String latestJavaFile = getLatestFile(validatorDir, ".java");
        sb.append(indent + "<select name=\"cValidatorName\">\n");
        sb.append("<optgroup label=\"compiled validators\">");
        indent = indent(indent);
        if (defaultCompiled) {
            String selected = "@default@".equals(latestJavaFile) ? " selected" : "";
            sb.append(indent + "<option value=\"@default@\"" +
                               selected + ">system's built in default\n");
        }
        for (int i = 0; i < stable.size(); i++) {
            String entry = stable.get(i);
            String selected = entry.equals(latestJavaFile) ? " selected" : "";
            sb.append(indent + "<option value=\"" + entry + "\"" +
                               selected + ">" + entry + "\n");
        }
        indent = unIndent(indent);
        sb.append("</optgroup>");
        sb.append("<optgroup label=\"non-compiled validators\">");
        indent = indent(indent);
        if (defaultNonCompiled) {
            String selected = "@default@".equals(latestJavaFile) ? " selected" : "";
            sb.append(indent + "<option value=\"@default@\"" +
                               selected + ">system's built in default\n");
        }
        for (int i = 0; i < unstable.size(); i++) {
            String entry = unstable.get(i);
            String selected = entry.equals(latestJavaFile) ? " selected" : "";
            sb.append(indent + "<option value=\"" + entry + "\"" +
                               selected + ">" + entry + "\n");
        }
        indent = unIndent(indent);
        sb.append("</optgroup>");
        indent = unIndent(indent);
        sb.append(indent + "</select>\n");
        return sb.toString();
    }

    public static String getValidatorSelectorComboBox(IMSession session, String layoutType, String indent, boolean isUser) {
        StringBuffer sb = new StringBuffer();
        List<String> classfiles = LayoutXmlToolbox.listFileNames(Validator.getValidatorDir(layoutType), ".class");
        List<String> stable = new ArrayList<String>();
        for (int i = 0; i < classfiles.size(); i++) {
            String classfile = classfiles.get(i);
            stable.add(classfile.substring(0, classfile.length() - 6));
        }
        String validatorName = Validator.getUserValidatorName(layoutType, isUser ? session.regID : "@system");
        if (validatorName == null || validatorName.length() == 0) {validatorName = "@default@";}
        sb.append(indent + "<select name=\"cValidatorName\">\n");
        indent = indent(indent);
        String selected = "@default@".equals(validatorName) ? " selected" : "";
        sb.append(indent + "<option value=\"@default@\"" +
                           selected + ">" + (isUser ? "system default" : "built in default") + "\n");
        for (int i = 0; i < stable.size(); i++) {
            String entry = stable.get(i);
            selected = entry.equals(validatorName) ? " selected" : "";
            sb.append(indent + "<option value=\"" + entry + "\"" +
                               selected + ">" + entry + "\n");
        }
        indent = unIndent(indent);
        sb.append(indent + "</select>\n");
        return sb.toString();
    }







    /**
     * Both helpers delegate to LayoutPart; the builders above call them in matched pairs.
     */
    public static String indent(String indent) {return mellevex.layout.LayoutPart.indent(indent);}
    public static String unIndent(String indent) {return mellevex.layout.LayoutPart.unIndent(indent);}


    /**
     * Maps a scope to its owner key, for example ("report", "Group", "g1") reads the key "#g1";
     * the id is ignored for the system scope, and any other scope throws a RuntimeException.
     */
    public static String getXmlName(String layoutType, String settingType, String settingId) {
        String retval = null;
        if (USERSETTING.equals(settingType)) {
            retval = LayoutCache.getUserLayoutXmlName(layoutType, settingId);
        } else if (GROUPSETTING.equals(settingType)) {
            retval = LayoutCache.getUserLayoutXmlName(layoutType, "#" + settingId);
        } else if (SYSTEMSETTING.equals(settingType)) {
            retval = LayoutCache.getUserLayoutXmlName(layoutType, "@system");
        } else {
            throw new RuntimeException("Invalid settingType: " + settingType);
        }
        return retval;
    }

    /**
     * Writes under the same owner keys that getXmlName reads, and rejects unknown scopes the same
     * way.
     */
    public static void setXmlName(String layoutType, String settingType, String settingId, String xmlName) {
        if (USERSETTING.equals(settingType)) {
            LayoutCache.setUserLayoutXmlName(layoutType, settingId, xmlName);
        } else if (GROUPSETTING.equals(settingType)) {
            LayoutCache.setUserLayoutXmlName(layoutType, "#" + settingId, xmlName);
        } else if (SYSTEMSETTING.equals(settingType)) {
            LayoutCache.setUserLayoutXmlName(layoutType, "@system", xmlName);
        } else {
            throw new RuntimeException("Invalid settingType: " + settingType);
        }
    }

    /**
     * Returns "&nbsp;" unless the layout's short type is copyable and at least one sibling subtype
     * currently uses a different XML; then it returns a copy link, for example
     * "reportXML.jsp?cCopySetting=User&cUser=u1&cLayoutType=..." for a user, with no id parameter
     * for the system scope.
     */
    public static String getCopySettingTD(String layoutType, String settingType, String settingId) {
        String retval = "&nbsp;";
        String shortLayoutType = LayoutPart.getShortLayoutType(layoutType);
        if (COPYABLELAYOUTGROUPS.contains(shortLayoutType)) {
            String layoutXml = getXmlName(layoutType, settingType, settingId);
            Set<String> otherSubTypes = new HashSet<String>();
            // Copied into a new set so that removing the own type below does not change the shared
            // map.
            otherSubTypes.addAll(LAYOUTSUBTYPESMAP.get(shortLayoutType));
            otherSubTypes.remove(layoutType);
            Set<String> otherRelevantSubTypes = new HashSet<String>();
            for (String otherSubType : otherSubTypes) {
                String otherXml = getXmlName(otherSubType, settingType, settingId);
                if (!layoutXml.equals(otherXml)) {
                    otherRelevantSubTypes.add(otherSubType);
                }
            }
            if (!otherRelevantSubTypes.isEmpty()) {
                retval = "<a href=\"reportXML.jsp?cCopySetting=" + settingType +
                         (SYSTEMSETTING.equals(settingType) ? "" : "&c" + settingType + "=" + Helper.URLEncode(settingId)) +
                         "&cLayoutType=" + layoutType + "\">" + JSHelper.getJsImage(null, "/art/b/copyButton", "Apply this setting to other related layoutTypes") + "</a>";
            }
        }
        return retval;
    }

    /**
     * Returns at once without cCopySetting; the layout's short type must be a key of
     * LAYOUTSUBTYPESMAP. For the system scope no cSystem parameter is sent, so the id is null,
     * which getXmlName and setXmlName ignore for that scope.
     */
    public static void handleCopySettings(IMSession session) {
        String settingType = session.imRequest.getVal("cCopySetting");
        if (settingType == null || settingType.length() == 0) {return;}
        String layoutType = session.imRequest.getVal("cLayoutType");
        String shortLayoutType = LayoutPart.getShortLayoutType(layoutType);
        String settingId = session.imRequest.getVal("c" + settingType);
        String layoutXml = getXmlName(layoutType, settingType, settingId);
        // The loop also visits the layout's own type, which always matches and is skipped; only
        // subtypes with a different XML are written.
        for (String otherSubType : LAYOUTSUBTYPESMAP.get(shortLayoutType)) {
            String otherXml = getXmlName(otherSubType, settingType, settingId);
            if (!layoutXml.equals(otherXml)) {
                setXmlName(otherSubType, settingType, settingId, layoutXml);
            }
        }
    }
}
