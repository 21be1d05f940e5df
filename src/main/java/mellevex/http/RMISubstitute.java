/*
 * Carries a static method call from one device to another over HTTP. The arguments travel as a
 * serialized Object[] request body and the result as the serialized response body. On the calling
 * side, invokeThere adds the target's id to an RMIContext chain, sends the chain, class name and
 * method name as request headers, and maps the invokeResultCode response header to a return value
 * or an IMException. On the receiving side, invokeHere checks the caller's address, rebuilds the
 * chain, puts it before the arguments and statically invokes the public method that fits. So a
 * method reached this way needs a first parameter that accepts an RMIContext.
 */
package mellevex.http;

import mellevex.dicom.DicomItem;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.jsputil.DotcomToolbox;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class RMISubstitute
{
 /**
  * These header names are shared by both sides; invokeThere accepts only the three RC_ values and
  * turns any other code into an "Invalid result code" exception.
  */
 private static final String
 	CONTEXT = "invokeContext",
 	CLASSNAME = "invokeClassName",
 	METHODNAME = "invokeMethodName",
 	RESULTCODE = "invokeResultCode",
 	RC_AUTHFAILED = "invokeAuthFailed",
 	RC_EXECFAILED = "invokeExecFailed",
 	RC_SUCCESS    = "invokeSucceeded";

 // the classes that the calls' arguments are made of (Map$Entry: the table arrays that HashMap and
 // Hashtable check as they are read); a request holding any other is refused unread
 private static final ObjectInputFilter ARGUMENTS = ObjectInputFilter.Config.createFilter(
 	"java.lang.Object;java.lang.String;java.lang.Boolean;java.lang.Enum;java.util.HashMap;java.util.Hashtable;java.util.Properties;"
 	+"java.util.Map$Entry;mellevex.dcprocessing.EditStudy$EditMode;!*");


 // invoked by rmiSubstitute.jsp
 public static void invokeHere(HttpServletRequest request,
		 					   HttpServletResponse response,
		 					   JspWriter out)
 		throws ClassNotFoundException, SecurityException,
 			   	 NoSuchMethodException,
 			   	 	 IllegalArgumentException, IllegalAccessException,
 			   	 	 	 InvocationTargetException,
 			   	 	 	 	 IOException
 {
	 // check IP address
	 try
	 {
		 // If this returns null or throws anything, the reply carries RC_AUTHFAILED and the error
		 // text, and the request body is never read.
		 String ret = DotcomToolbox.checkIPAddress(request.getRemoteAddr(),null);
		 if (ret == null)
			 throw new Exception("Checking IP address "+request.getRemoteAddr()+" failed.");
	 }
	 catch (Throwable e)
	 {
		 response.setHeader(RESULTCODE,RC_AUTHFAILED);
		 out.println(Helper.toString(e));
		 return;
	 }

	 // A missing header gives an empty chain, not an error.
	 RMIContext incontext = new RMIContext(request.getHeader(CONTEXT));

	 // read the parameters
	 byte[] argumentStream = new byte[request.getContentLength()];
	 try
	 {
		 InputStream ins = request.getInputStream();
		 // A single read may deliver fewer bytes than asked, so this loops until the declared
		 // content length is filled; an early end throws and is reported as RC_EXECFAILED.
		 for (int n_nBytesRead=0;n_nBytesRead < argumentStream.length;)
		 {
			 int n_nLastBytesRead = ins.read(argumentStream,n_nBytesRead,argumentStream.length-n_nBytesRead);
			 if (n_nLastBytesRead == -1)
				 throw new IOException("End of stream after "+n_nBytesRead+" bytes.");
			 n_nBytesRead += n_nLastBytesRead;
		 }

		 ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(argumentStream));
		 // The filter is set before readObject, so it checks every class in the graph, including
		 // the array's Object component type.
		 ois.setObjectInputFilter(ARGUMENTS);
		 Object[] arguments = (Object[]) ois.readObject();
		 // insert the context element
		 Object[] newarguments = new Object[arguments.length + 1];
		 {
			 // Example: received {"x", TRUE} becomes {incontext, "x", TRUE}, so the candidate
			 // method must take three parameters.
			 int i = 1;
			 newarguments[0] = incontext;
			 for (Object o : arguments)
				 newarguments[i++] = o;
		 }
		 arguments = newarguments;

		 Class<?> c = Class.forName(request.getHeader(CLASSNAME));

		 Serializable retobj;
		 {
			 // the public method of that name whose parameters take the arguments (subtypes, boxed primitives, null)
			 Method m = null;
			 search:
			 for (Method cand : c.getMethods())
			 {
				 Class<?>[] argTypes = cand.getParameterTypes();
				 // wrap() maps a primitive parameter to its box, so an int parameter accepts an
				 // Integer argument; a null argument fits any non-primitive parameter. When
				 // several overloads fit, the first in getMethods' order wins, and the JDK does
				 // not specify that order.
				 if (!cand.getName().equals(request.getHeader(METHODNAME)) || argTypes.length != arguments.length)
					 continue;
				 for (int i = 0; i < arguments.length; i++)
					 if (arguments[i] == null ? argTypes[i].isPrimitive() : !MethodType.methodType(argTypes[i]).wrap().returnType().isInstance(arguments[i]))
						 continue search;
				 m = cand;
				 break;
			 }
			 // This exception is caught below, so the caller sees RC_EXECFAILED with the method
			 // name.
			 if (m == null)
				 throw new NoSuchMethodException(c.getName()+"."+request.getHeader(METHODNAME));

			 // An exception thrown by the called method arrives wrapped in
			 // InvocationTargetException and is reported as execution failure text.
			 retobj = (Serializable) m.invoke(null,arguments); // null, because of static invocations
		 }

		 // The result is serialized fully in memory before the success header is set, so a
		 // serialization failure still reports RC_EXECFAILED.
		 ByteArrayOutputStream os = new ByteArrayOutputStream();
		 new ObjectOutputStream(os).writeObject(retobj);

		 response.setHeader(RESULTCODE,RC_SUCCESS);
		 response.getOutputStream().write(os.toByteArray());
	 }
	 catch (Throwable t)
	 {
		 response.setHeader(RESULTCODE,RC_EXECFAILED);
		 out.println(Helper.toString(t));
	 }
 }

 // The real invocation method.
 public static Serializable invokeThere(RMIContext incontext,
		 								String remoteID, // the remote site ID
										Class<?> c, String methodName,
										Object[] parameters)
 	throws SQLException, IMException, IOException, ClassNotFoundException
 {
	 // On an outgoing top-level call, the chain starts with this device's own id, so a route
	 // leading back here is refused.
	 if (incontext == null)
	 {
		 incontext = new RMIContext();
		 incontext.addDevID(DotcomConfig.selfId());
	 }

	 // increase the context with the target's ID
	 if (!incontext.addDevID(remoteID))
	 {
		 // Example: with chain [A,B] and remoteID A, addDevID returns false and the call stops
		 // here instead of looping.
		 String errmsg = "Circle detected. Class="+c.getName()+", methodName="+methodName+"," +
			"devices: "+Helper.toString(incontext.m_lDevices)+"->"+remoteID;
		 Helper.ERRORLOG(errmsg);
		 throw new IMException(errmsg);
	 }

	 HttpSettings hs = new HttpSettings(remoteID);

	 String URI = "/dotcom/rmiSubstitute.jsp";

	 ByteArrayOutputStream
	 	  postData = new ByteArrayOutputStream(),
	 	  out = new ByteArrayOutputStream();

	 // this is the post data
	 new ObjectOutputStream(postData).writeObject(parameters);

	 IMRemoteHttpCommand rhc = new IMRemoteHttpCommand(hs.getScheme(),hs.getHost(),hs.getPort(),URI);

	 // receives the response headers
	 Properties pout = new Properties();

	 // this is the invoke parameters context
	 Properties pin = new Properties();
	 // getCanonicalName is null for anonymous and local classes, which the receiver could not
	 // name, so the call is refused before sending.
	 String classname = c.getCanonicalName();
	 if (classname == null)
		 throw new IMException("Invalid class to call: "+c);
	 pin.setProperty(CONTEXT,incontext.toString());
	 pin.setProperty(CLASSNAME,classname);
	 pin.setProperty(METHODNAME,methodName);

	 // pout collects the response headers, which carry the result code read next.
	 if (!rhc.getToStream(out,postData.toByteArray(),pin,pout))
		 throw new IMException("HTTP page "+URI+" could not be get from "+remoteID);

	 String returncode = pout.getProperty(RESULTCODE);
	 if (RC_SUCCESS.equals(returncode))
	 {
		 return (Serializable) new ObjectInputStream(
				 new ByteArrayInputStream(
						 out.toByteArray() // contains the return value object stream
		 )).readObject();
	 }

	 // On failure, the body is the text printed by invokeHere, decoded with the platform default
	 // charset.
	 String errordesc = new String(out.toByteArray());
	 if (RC_AUTHFAILED.equals(returncode))
	 {
		 String errmsg = "the device \""+remoteID+"\" refused to execute commands: "+errordesc;
		 Helper.ERRORLOG(errmsg);
		 throw new IMException(errmsg);
	 }
	 else
	 	if (RC_EXECFAILED.equals(returncode))
	 	{
	 		// An execution failure is logged only at debug level, whereas an authorization refusal
	 		// goes to the error log.
	 		Helper.DEBUG("the device \""+remoteID+"\" failed to execute command: "+errordesc);
	 		throw new IMException("the device \""+remoteID+"\" failed to execute commands: "+errordesc);
	 	}
	 	else
	 		throw new IMException("Invalid result code received: " + returncode);
 }

 /**
  * Round-trips one DicomItem through Java serialization in memory and prints the original and the
  * restored copy side by side.
  */
 public static void main(String[] args) throws SQLException, IOException, InterruptedException, IMException, ClassNotFoundException
 {
	 DicomItem di = StudyDataSource.staticGetDicomItem(null,"7.77.888.11884332.55468296");
	 ByteArrayOutputStream os = new ByteArrayOutputStream();
	 new ObjectOutputStream(os).writeObject(di);
	 Object restored = new ObjectInputStream(new ByteArrayInputStream(os.toByteArray())).readObject();
	 System.out.println(""+di+"\n"+restored);
 }

 /** The chain of devices a call has passed, sent in the invokeContext header as ids joined by ",". */
 public static class RMIContext
 {
	 /**
	  * The ids are held in route order, oldest first; invokeThere prints this list in the circle
	  * error message.
	  */
	 public java.util.List<String> m_lDevices = new java.util.ArrayList<String>();

	 public RMIContext() {}

	 /** Parses toString() output, the chain of an incoming call; null gives an empty chain. */
	 public RMIContext(String s)
	 {
		 // Ids are trimmed and empties dropped, so "A, B,,C" gives [A, B, C].
		 if (s != null)
			 for (String id : s.split(","))
				 if (!id.trim().isEmpty()) m_lDevices.add(id.trim());
	 }

	 /** False if id is already in the chain (a circle), else appends it. */
	 public boolean addDevID(String id)
	 {
		 if (m_lDevices.contains(id)) return false;
		 m_lDevices.add(id);
		 return true;
	 }

	 @Override
	 public String toString() { return String.join(",", m_lDevices); }
 }

}
