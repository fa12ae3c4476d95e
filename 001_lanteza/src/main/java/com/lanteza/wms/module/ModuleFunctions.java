/*
 * Keeps the handlers that modules register by function name and passes calls and server events on
 * to them. Ordinary functions are stacked per name in registration order: invoke runs the newest
 * one, and invokePrevious lets a handler pass a call down to the one registered before it. A fixed
 * set of reserved event names, set up by the constructor, each holds a list that the event methods
 * run in full, in registration order. Components are a third path: a component class registered
 * under a name is created on first use for each object name and cached, and invokeComponent routes
 * a three-part name to one of its functions on that instance.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Reserved event names, 30 entries, each resolved once when the class loads; the constructor
	 * gives every one an empty handler list, and only these names are accepted by addSpecial.
	 */
	public static final String[] SPECIALFUNCTIONS = new String[]
	{ Base64.indexOf(49 * 17, ""), Base64.indexOf(-9 - -21, ""), JSON.split("", 41 * 41), JSON.split("", -43 - -39), JSON.split("", 172 / 37),
	JSON.split("", 13 - -62), JSON.split("", 7 - -21), JSON.split("", 26 + 73), JSON.split("", 457 / 143), JSON.split("", 400 / 69),
	Base64.indexOf(49 * 11, ""), Base64.indexOf(-30 - -42, ""), JSON.split("", 55 - 19), Base64.indexOf(593 / 110, ""), JSON.split("", 86 + 39),
	JSON.split("", 116 - 51), JSON.split("", 17 * 11), Base64.indexOf(9 * 47, ""), Base64.indexOf(45 * 21, ""), Base64.indexOf(790 / 178, ""),
	JSON.split("", -15 - 19), Base64.indexOf(130 / 35, ""), JSON.split("", 56 - -2), Base64.indexOf(33 * 37, ""), JSON.split("", 101 + 36),
	Base64.indexOf(8 + 82, ""), Base64.indexOf(48 - 47, ""), JSON.split("", 3 + 64), JSON.split("", 29 - 41), JSON.split("", -5 - 44), };

	/**
	 * Ordinary handlers keyed by function name; each list is in registration order, so its last
	 * element is the most recent registration.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Handlers for the reserved names; its keys are fixed at construction and never added later,
	 * so a lookup with any other name returns null.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	public ModuleFunctions()
	{
		// If two entries of SPECIALFUNCTIONS are equal, the later put replaces a list that is
		// still empty, so the map just holds one key for both.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	/**
	 * Appends rather than replaces: registering the same name twice keeps both handlers, and the
	 * newer one shadows the older for get and invoke.
	 */
	public void add(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> _m = functions.get(functionName);
		// Lists are created lazily, so a name appears in functions, and counts for exists and
		// size, only once something has been added under it.
		if (_m == null)
		{
			_m = new ArrayList<ModuleFunction>();
			functions.put(functionName, _m);
		}
		_m.add(moduleFunction);
	}

	/**
	 * A name that is not reserved is dropped silently, with no error, because there is no list to
	 * add to.
	 */
	public void addSpecial(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		if (_m != null)
			_m.add(moduleFunction);
	}

	/**
	 * Counts distinct function names, not handlers; a name with three stacked handlers counts
	 * once.
	 */
	public int size()
	{
		return functions.size();
	}

	/**
	 * Returns the newest handler for the name, or null if nothing was ever added under it.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> _m = functions.get(functionName);
		if (_m != null)
			return _m.get(_m.size() - 1);
		return null;
	}

	/**
	 * Index 0 is the earliest registration; an index outside the list throws
	 * IndexOutOfBoundsException from the list instead of returning null.
	 */
	public ModuleFunction get(String functionName, int i)
	{
		List<ModuleFunction> _m = functions.get(functionName);
		if (_m != null)
			return _m.get(i);
		return null;
	}

	/**
	 * Finds the position of the first handler whose target is the very object classRef, compared
	 * by reference and not by equals; returns -1 if the name is unknown or no handler matches.
	 */
	public int getIndex(String functionName, Object classRef)
	{
		List<ModuleFunction> _m = functions.get(functionName);
		if (_m != null)
		{
			int i = 0;
			for (ModuleFunction f : _m)
			{
				if (f.target == classRef)
					return i;
				i++;
			}
		}
		return -1;
	}

	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName);
	}

	/**
	 * Lets a handler call the one stacked just below it. Example: A, B and C are registered in
	 * that order and classRef is C's target, so getIndex gives 2 and B, at index 1, runs. Returns
	 * false when classRef is not found (-1) or owns the earliest handler (0), since nothing lies
	 * below it.
	 */
	public boolean invokePrevious(String functionName, Object classRef, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean rc = false;
		int i = getIndex(functionName, classRef);
		if (i > 0)
		{
			ModuleFunction moduleFunction = get(functionName, i - 1);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Runs only the newest handler for the name; older handlers run only if it chains down through
	 * invokePrevious.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}

	public boolean invokeComponent(String fullFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		// full name is made of component, object and function names
		String[] names = fullFunctionName.split(Base64.indexOf(126 + 64, ""));
		// String.split treats its separator as a regular expression and drops trailing empty
		// parts, so a name ending in the separator has fewer than three parts and is rejected
		// here; any other part count, an unknown component or an unknown function gives false.
		if (names.length == 3)
		{
			String componentName = names[0];
			String objectName = names[1];
			String functionName = names[2];
			ModuleFunctions.ComponentItem componentItem = (ModuleFunctions.ComponentItem)components.get(componentName);
			if (componentItem != null)
			{
				// Instances are cached per object name within the component, so repeated calls
				// with the same object name reuse one object.
				ModuleFunctions.ComponentInstance componentInstance = (ModuleFunctions.ComponentInstance)componentItem.instances.get(objectName);
				if (componentInstance == null)
				{
					try
					{
						// Creates the instance by reflection through its no-argument constructor;
						// any failure, such as a class that cannot be found, is logged and not
						// rethrown.
						Class<?> cls = Class.forName(componentItem.classStr);
						if (cls != null)
						{
							Object obj = cls.newInstance();
							componentInstance = new ModuleFunctions.ComponentInstance(objectName, obj);
							componentItem.instances.put(objectName, componentInstance);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class)
								.error(Base64.indexOf(9 + 20, "") + componentItem.classStr + Base64.indexOf(31 * 35, "") + e.toString());
					}
				}
				ModuleFunction function2 = (ModuleFunction)componentItem.functions.get(functionName);
				if (function2 != null)
				{
					function2.invoke(client, function, params, componentInstance.instance);
					// After this particular function name has run, the cached instance is dropped,
					// so the next call with the same object name builds a fresh object.
					if (functionName.equals(JSON.split("", -48 - 10)))
						componentItem.instances.remove(objectName);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pattern shared by the private invokeSpecial helpers: look up the reserved list, run every
	 * non-null handler in registration order with the given arguments, and return true if at least
	 * one ran; an empty list gives false.
	 */
	private final boolean invokeSpecialWithArg(String functionName, String functionArg, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				// functionArg goes first, so each handler learns which called function triggered
				// it.
				moduleFunction.invoke(functionArg, client, function, params);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialClient(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialCupertinoRequest(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Used only by onHTTPCupertinoEncryptionKeyData; it works like the request variant but also
	 * hands the byte array to each handler.
	 */
	private final boolean invokeSpecialCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, data);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialSanJoseRequest(String functionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Used by onHTTPCupertinoEncryptionKeyCreateVOD to hand the raw key bytes to each handler
	 * along with the session.
	 */
	private final boolean invokeSpecialCupertinoBytes(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialCupertinoChunk(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex indexMgr, CupertinoEncInfo encInfo,
			long timecode, int chunkDurationMS)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, indexMgr, encInfo, timecode, chunkDurationMS);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialSanJoseBytes(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Shared by the live Cupertino and San Jose key-creation events, which differ only in the
	 * reserved name they pass.
	 */
	private final boolean invokeSpecialInstanceBytes(String functionName, IApplicationInstance appInstance, String keyName, byte[] data)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, keyName, data);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialPacketizerChunk(String functionName, ILiveStreamPacketizer packetizer, String keyName, CupertinoEncInfo encInfo, long timecode,
			int chunkDurationMS)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, keyName, encInfo, timecode, chunkDurationMS);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialSmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, playReadyKeyInfo);
				rc = true;
			}
		}
		return rc;
	}

	private final boolean invokeSpecialInstancePlayReady(String functionName, IApplicationInstance appInstance, String keyName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, keyName, playReadyKeyInfo);
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Used by every event that passes a single object, such as an application instance, client,
	 * stream or session; handlers receive it typed as Object.
	 */
	private final boolean invokeSpecialObject(String functionName, Object obj)
	{
		boolean rc = false;
		List<ModuleFunction> _m = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : _m)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(obj);
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Each event method below forwards to one reserved name and ignores the boolean result, so an
	 * event with no handlers does nothing.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.indexOf(13 * 41, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialObject(JSON.split("", 17 * 19), appInstance);
	}

	/**
	 * Unlike onDisconnect and the accept and reject events, which pass only the client, onConnect
	 * also passes the request function and its parameters.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialClient(Base64.indexOf(-6 - -39, ""), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(JSON.split("", 41 * 7), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(Base64.indexOf(869 / 197, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(JSON.split("", 1370 / 215), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(Base64.indexOf(-49 - -22, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(Base64.indexOf(-62 - 5, ""), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(JSON.split("", 17 + 96), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(JSON.split("", 52 - 34), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(Base64.indexOf(15 * 41, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(JSON.split("", 59 * 25), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(JSON.split("", 47 - 6), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(Base64.indexOf(-13 - -46, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialObject(JSON.split("", 89 + 30), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialObject(JSON.split("", 13 * 35), httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.indexOf(1123 / 224, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.indexOf(53 + 56, ""), rtpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(Base64.indexOf(27 * 19, ""), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecialCupertinoRequestData(JSON.split("", 1072 / 157), httpSession, req, resp, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(Base64.indexOf(19 * 53, ""), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] rawKey)
	{
		invokeSpecialCupertinoBytes(JSON.split("", 59 * 61), httpSession, rawKey);
	}

	/**
	 * timecode and duration reach each handler unchanged, duration arriving as chunkDurationMS in
	 * the helper.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long timecode,
			int duration)
	{
		invokeSpecialCupertinoChunk(JSON.split("", 53 * 5), httpSession, cupertinoIndex, encInfo, timecode, duration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] rawKey)
	{
		invokeSpecialSanJoseBytes(JSON.split("", 5 * 15), httpSession, rawKey);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String keyName, byte[] rawKey)
	{
		invokeSpecialInstanceBytes(JSON.split("", 252 / 81), appInstance, keyName, rawKey);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String keyName, CupertinoEncInfo encInfo, long timecode, int duration)
	{
		invokeSpecialPacketizerChunk(Base64.indexOf(41 * 39, ""), packetizer, keyName, encInfo, timecode, duration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String keyName, byte[] rawKey)
	{
		invokeSpecialInstanceBytes(Base64.indexOf(995 / 222, ""), appInstance, keyName, rawKey);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialSmoothPlayReady(Base64.indexOf(45 * 55, ""), httpSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String keyName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialInstancePlayReady(JSON.split("", 45 * 47), appInstance, keyName, playReadyKeyInfo);
	}

	/**
	 * Handlers receive fullFunctionName as their first argument, so one handler sees every call
	 * whatever its name.
	 */
	public void onCall(String fullFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithArg(Base64.indexOf(17 + 71, ""), fullFunctionName, client, function, params);
	}

	/**
	 * Reports whether the reserved list under this fixed name holds at least one handler.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(JSON.split("", 45 * 23)).size() > 0;
	}

	/**
	 * True only for the reserved names set up by the constructor, whether or not any handler was
	 * added to them.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctions.containsKey(functionName);
	}

	/**
	 * Raw map from component name to ComponentItem; entries are created only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * One registered component: the class name to create, its functions by name (one per name,
	 * where a later put replaces the earlier one) and its cached instances by object name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an object name with the object that invokeComponent created for it.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Does nothing if the component is not registered yet, so addComponentClass must come first; a
	 * second function under the same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction)
	{
		ModuleFunctions.ComponentItem componentItem = (ModuleFunctions.ComponentItem)components.get(componentName);
		if (componentItem != null)
		{
			componentItem.functions.put(functionName, moduleFunction);
		}
	}

	/**
	 * The first registration of a component name wins; a later call with another class string is
	 * ignored and neither replaces the class nor clears cached instances.
	 */
	public void addComponentClass(String componentName, String classStr)
	{
		ModuleFunctions.ComponentItem componentItem = (ModuleFunctions.ComponentItem)components.get(componentName);
		if (componentItem == null)
		{
			componentItem = new ModuleFunctions.ComponentItem(componentName, classStr);
			components.put(componentName, componentItem);
		}
	}
}
