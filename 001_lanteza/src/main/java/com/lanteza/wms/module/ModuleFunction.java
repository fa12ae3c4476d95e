/*
 * Wraps one reflected method with the object it is called on and a function name, so module code
 * can call it through typed invoke overloads. Each overload passes its arguments, in order, to
 * Method.invoke on the stored target, or, in one overload, on an instance the caller supplies. The
 * reflected method's parameter list therefore has to match the overload the caller picks. No
 * overload returns a result: any Exception is unwrapped to its cause, logged with the function
 * name and the top stack frame, and its stack trace printed to standard error. The fields are set
 * once in the constructor and only read afterwards.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * The reflected method that every overload calls. If its parameter count or types do not fit
	 * the overload's arguments, Method.invoke throws IllegalArgumentException, which is caught and
	 * logged like any other failure.
	 */
	Method method = null;
	/**
	 * Read only to name the function in error log lines.
	 */
	String functionName = null;
	/**
	 * Receiver for all overloads except the one that takes an explicit instance. Method.invoke
	 * ignores it when the method is static; otherwise it must be an instance of the declaring
	 * class.
	 */
	Object target = null;

	/**
	 * Stores the four values without checking them. A null method therefore surfaces later as a
	 * NullPointerException inside invoke, where the catch logs it with the exception itself as the
	 * cause.
	 */
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * Shared-object handler form: the shared object's name goes ahead of the client, request and
	 * parameter list.
	 */
	public void invoke(String sharedObjectName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, sharedObjectName, client, function, params);
		}
		catch (Exception e)
		{
			// Method.invoke wraps anything the called method throws in an
			// InvocationTargetException, so the cause is the handler's own exception. Exceptions
			// raised by reflection itself, such as IllegalAccessException, usually have no cause
			// and are used as they are.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			// Fallback location text, produced by a helper call. It stays in place when the
			// exception carries no stack frames.
			String lastCall = Base64.indexOf(78 + 73, "bvrttks");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			// Builds one error line from a prefix, the function name, a separator, the cause's
			// toString and the location. The connecting text comes from helper calls.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(66 + 64, "kmrjmb ") + functionName + JSON.split("m\u007ff", -30 - 30) + cause.toString() + Base64.indexOf(16 - -42, " ;") + lastCall);
			// The full trace goes to standard error in addition to the one-line summary. The
			// exception is then swallowed, so the caller continues as if the call had completed.
			cause.printStackTrace();
		}
	}

	// Invokes the method on the given instance rather than on the stored target.
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object instance)
	{
		try
		{
			// The instance must be of the method's declaring class, or Method.invoke throws
			// IllegalArgumentException into the catch below. The stored target is not used here.
			method.invoke(instance, client, function, params);
		}
		catch (Exception e)
		{
			// Same unwrapping and logging as the shared-object overload, so a failing handler is
			// reported but not rethrown.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = JSON.split("qkmig~d", 853 / 180);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(31 * 41, ">6/509u") + functionName + JSON.split("j~e", 49 * 51) + cause.toString() + Base64.indexOf(606 / 113, "?&") + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Cupertino session hook with the HTTP request and response. The order session, request,
	 * response must match the reflected method's parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, httpStreamerSession, req, resp);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(442 / 146, "vjnhh\u007fg");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(1190 / 204, "lhqgbo#") + functionName + Base64.indexOf(43 * 15, ",<'") + cause.toString() + JSON.split(")4", 31 * 13) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Same as the previous overload, with a byte array appended as a fourth argument.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] chunk)
	{
		try
		{
			method.invoke(target, httpStreamerSession, req, resp, chunk);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(74 + 38, "%?9=;\"8");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.split("ptmsv{7", 43 * 43) + functionName + Base64.indexOf(54 - -6, "5'>") + cause.toString() + JSON.split("9$", 149 / 45) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * San Jose counterpart of the Cupertino request/response form. It differs only in the session
	 * type, so the compiler picks it from the static type of the session passed.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, httpStreamerSession, req, resp);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(37 - 30, "rfbdd{c");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.split("/)>&!.d", 86 - 16) + functionName + Base64.indexOf(457 / 99, "-?&") + cause.toString() + JSON.split("4/", 54 - 40) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Passes only the session and a byte array. A null chunk is handed to the method unchanged.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] chunk)
	{
		try
		{
			method.invoke(target, httpStreamerSession, chunk);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(336 / 66, "phlff}e");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.split("~voupy5", -15 - 58) + functionName + JSON.split("~by", 54 - 63) + cause.toString() + Base64.indexOf(1271 / 215, "?&") + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * The long and int arguments are boxed for Method.invoke and unboxed again. The reflected
	 * method must therefore accept a long (or Long) for encExpDelta, because a Long cannot be
	 * narrowed to an int parameter.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long encExpDelta, int encSeq)
	{
		try
		{
			method.invoke(target, httpStreamerSession, index, encInfo, encExpDelta, encSeq);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = JSON.split("mwqusjp", 110 + 42);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(68 + 38, "#%:\"%*x") + functionName + Base64.indexOf(196 / 42, "-?&") + cause.toString() + JSON.split("7.", -40 + 53) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * San Jose session with a byte array, mirroring the two-argument Cupertino form.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] chunk)
	{
		try
		{
			method.invoke(target, httpStreamerSession, chunk);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(1106 / 173, "sicge|b");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(127 / 35, "jjsilm!") + functionName + Base64.indexOf(1371 / 238, ",<'") + cause.toString() + Base64.indexOf(11 * 19, "kr") + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Application-level form keyed by stream name rather than by an HTTP session.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, byte[] chunk)
	{
		try
		{
			method.invoke(target, appInstance, streamName, chunk);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(17 + 29, "{a{\u007f}dz");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.split("ptmsv{7", 63 - 38) + functionName + JSON.split("~by", 39 * 49) + cause.toString() + JSON.split("up", 41 * 55) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Live-packetizer variant of the five-argument form: the packetizer and stream name take the
	 * place of the session and index, and the long and int are boxed in the same way.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long encExpDelta, int encSeq)
	{
		try
		{
			method.invoke(target, liveStreamPacketizer, streamName, encInfo, encExpDelta, encSeq);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(121 - 53, "1+-)'>$");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(35 - 41, "35*25:(") + functionName + JSON.split("$4/", 27 - 14) + cause.toString() + Base64.indexOf(37 - 47, "lw") + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Smooth Streaming session paired with PlayReady key information, passed in that order.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, httpStreamerSession, keyInfo);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(11 * 47, "phlff}e");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(37 - 47, "?9.61>t") + functionName + JSON.split("#1,", 6 + 4) + cause.toString() + JSON.split("ri", 4 - 28) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Application instance, then a lookup URL string, then PlayReady key information. The URL is
	 * passed through untouched.
	 */
	public void invoke(IApplicationInstance appInstance, String lookupURL, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, appInstance, lookupURL, keyInfo);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = Base64.indexOf(77 + 121, "3)#'%<\"");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(829 / 193, "mkphcl\"") + functionName + JSON.split("rf}", 57 - -34) + cause.toString() + JSON.split("ov", 5 * 17) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Takes the same client, request and parameter list as the explicit-instance overload, but
	 * calls the method on the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, client, function, params);
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = JSON.split("+1komtj", 120 + 6);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.split("+-2*-\"`", 109 - 43) + functionName + JSON.split("0 ;", 19 * 35) + cause.toString() + JSON.split("!<", 19 * 57) + lastCall);
			cause.printStackTrace();
		}
	}

	/**
	 * Single-argument form. Because the parameter type is Object, a call with one argument of any
	 * type resolves here. A mismatch with the method's declared parameter type appears only at run
	 * time, as a logged IllegalArgumentException.
	 */
	public void invoke(Object obj)
	{
		try
		{
			method.invoke(target, obj);
		}
		catch (Exception e)
		{
			// Only Exception is caught, so an Error raised by reflection itself, such as
			// ExceptionInInitializerError, still propagates to the caller.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String lastCall = JSON.split("!;=97.4", 62 - -22);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastCall = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName() + ":" + stackTraceElements[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(239 / 37, "oi~fan$") + functionName + JSON.split("&*1", 13 - -34) + cause.toString() + Base64.indexOf(21 * 19, "50") + lastCall);
			cause.printStackTrace();
		}
	}
}
