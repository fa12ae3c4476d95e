package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * The base class for server modules. It provides helpers for reading the parameters of a call, sending results and status errors back to the client and
 * invoking the previous module's method.
 */
public abstract class ModuleBase
{
	public static final int PARAMMETHODNAME = 0;

	/**
	 * The index of the first parameter in calls that execute module methods. <code>getParamCount</code> returns <code>list.size() - 3</code>.
	 */
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	public static final String PLAYTRANSITIONSTR_APPEND = "append";
	public static final String PLAYTRANSITIONSTR_RESET = "reset";
	public static final String PLAYTRANSITIONSTR_STOP = "stop";
	public static final String PLAYTRANSITIONSTR_SWAP = "swap";
	public static final String PLAYTRANSITIONSTR_SWITCH = "switch";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "unknown";

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	/**
	 * returns the number of parameters passed into a method
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @return the number of parameters passed into a method.
	 */
	protected static int getParamCount(AMFDataList list)
	{
		return list.size() - 3;
	}

	protected static int getCallbackParamCount(AMFDataList list)
	{
		return list.size() - 1;
	}

	/**
	 * Returns the type of the parameter at the specified index.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param index
	 *            of the parameter to get type
	 * @return type of the parameter at the specified index. If there is no AMFData object at the specified index this will return 5
	 */
	protected static int getParamType(AMFDataList list, int index)
	{
		int ret = 5;
		if (list.size() > index)
		{
			AMFData data = list.get(index);
			if (data != null)
			{
				ret = data.getType();
			}
		}
		return ret;
	}

	/**
	 * Returns a single parameter passed into a method.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return a single parameter passed into a method or null if no parameter exists at the specified offset.
	 */
	protected static AMFData getParam(AMFDataList list, int paramOffset)
	{
		AMFData ret = null;
		if (list.size() > paramOffset)
		{
			ret = list.get(paramOffset);
		}
		return ret;
	}

	/**
	 * Returns the AMFDataMixedArray parameter passed into a method.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the AMFDataMixedArray parameter passed into a method or null if no parameter exists at the specified offset.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList list, int paramOffset)
	{
		AMFDataMixedArray ret = null;
		if (list.size() > paramOffset)
		{
			ret = (AMFDataMixedArray) list.get(paramOffset);
		}
		return ret;
	}

	/**
	 * Returns the AMFDataObj parameter passed into a method.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the AMFDataObj parameter passed into a method or null if no parameter exists at specified offset.
	 */
	protected static AMFDataObj getParamObj(AMFDataList list, int paramOffset)
	{
		AMFDataObj ret = null;
		if (list.size() > paramOffset)
		{
			ret = (AMFDataObj) list.get(paramOffset);
		}
		return ret;
	}

	/**
	 * Returns the string parameter passed into a method. Returns null if no parameter exists at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the string parameter passed into a method or null if no parameter exists at specified offset.
	 */
	protected static String getParamString(AMFDataList list, int paramOffset)
	{
		return ModuleBase.getParamString(list, paramOffset, null);
	}

	/**
	 * Returns the string parameter passed into a method. Returns the specified default string if a parameter is not at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @param defaultStr
	 *            default value if a string value is not found at the specified offset
	 * @return the string parameter passed into a method or defaultStr if a string value is not found at the specified offset and defaultStr is specified, otherwise null
	 */
	protected static String getParamString(AMFDataList list, int paramOffset, String defaultStr)
	{
		String ret = defaultStr;
		if (list.size() > paramOffset)
		{
			AMFData data = list.get(paramOffset);
			if (data.getType() == 2)
			{
				ret = (String) data.getValue();
			}
			else if (data.getType() == 5)
			{
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Returns the Date parameter passed into a method.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the date parameter passed into a method or null if no parameter exists at specified offset.
	 */
	protected static Date getParamDate(AMFDataList list, int paramOffset)
	{
		Date ret = null;
		if (list.size() > paramOffset)
		{
			AMFData data = list.get(paramOffset);
			if (data.getType() == 11)
			{
				ret = (Date) data.getValue();
			}
		}
		return ret;
	}

	/**
	 * Returns the integer parameter passed into a method. Returns 0 if no parameter exists at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the integer parameter passed into a method or 0 if no parameter exists at the specified offset.
	 */
	protected static int getParamInt(AMFDataList list, int paramOffset)
	{
		return ModuleBase.getParamInt(list, paramOffset, 0);
	}

	/**
	 * Returns the integer parameter passed into a method. Returns defaultVal if no parameter exists at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @param defaultVal
	 *            default value if integer value does not exists at specified parameter offset.
	 * @return the integer parameter passed into a method or defaultVal if a numeric value does not exist at the specified offset.
	 */
	protected static int getParamInt(AMFDataList list, int paramOffset, int defaultVal)
	{
		int ret = defaultVal;
		if (list.size() > paramOffset)
		{
			AMFData data = list.get(paramOffset);
			if (data.getType() == 0)
			{
				ret = ((Double) data.getValue()).intValue();
			}
		}
		return ret;
	}

	/**
	 * Returns the double value of the parameter at the specified offset. Returns 0 if a numeric value does not exist at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the double value of the parameter at the specified offset in list.
	 */
	protected static double getParamDouble(AMFDataList list, int paramOffset)
	{
		return ModuleBase.getParamDouble(list, paramOffset, 0.0);
	}

	/**
	 * Returns the double value of the parameter at the specified offset. Returns defaultVal if a numeric value does not exist at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @param defaultVal
	 *            return value if a numeric value does not exist at paramOffset
	 * @return the double value of the parameter at the specified offset in list or defaultVal if a numeric value does not exist at paramOffset in list.
	 */
	protected static double getParamDouble(AMFDataList list, int paramOffset, double defaultVal)
	{
		double ret = defaultVal;
		if (list.size() > paramOffset)
		{
			AMFData data = list.get(paramOffset);
			if (data.getType() == 0)
			{
				ret = ((Double) data.getValue()).doubleValue();
			}
		}
		return ret;
	}

	/**
	 * Returns the long value of the parameter at the specified offset. Returns 0 if a numeric value does not exist at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the long value of the parameter at the specified offset in list.
	 */
	protected static long getParamLong(AMFDataList list, int paramOffset)
	{
		return ModuleBase.getParamLong(list, paramOffset, 0L);
	}

	/**
	 * Returns the long value of the parameter at the specified offset. Returns defaultVal if a numeric value does not exist at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @param defaultVal
	 *            return value if a numeric value does not exist at paramOffset
	 * @return the long value of the parameter at the specified offset in list or defaultVal if a numeric value does not exist at paramOffset in list.
	 */
	protected static long getParamLong(AMFDataList list, int paramOffset, long defaultVal)
	{
		long ret = defaultVal;
		if (list.size() > paramOffset)
		{
			AMFData data = list.get(paramOffset);
			if (data.getType() == 0)
			{
				ret = ((Double) data.getValue()).longValue();
			}
		}
		return ret;
	}

	/**
	 * Returns the boolean value of the parameter at the specified offset. Returns false if no boolean value is found at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @return the boolean value of the parameter at the specified offset in list.
	 */
	protected static boolean getParamBoolean(AMFDataList list, int paramOffset)
	{
		return ModuleBase.getParamBoolean(list, paramOffset, false);
	}

	/**
	 * Returns the boolean value of the parameter at the specified offset. Returns defaultVal if a boolean value does not exist at paramOffset.
	 * 
	 * @param list
	 *            AMFDataList containing all method parameters
	 * @param paramOffset
	 *            position of the value in list to return
	 * @param defaultVal
	 *            return value if a boolean value does not exist at paramOffset
	 * @return the boolean value of the parameter at the specified offset in list or defaultVal if a boolean value does not exist at paramOffset in list.
	 */
	protected static boolean getParamBoolean(AMFDataList list, int paramOffset, boolean defaultVal)
	{
		boolean ret = defaultVal;
		if (list.size() > paramOffset)
		{
			AMFData data = list.get(paramOffset);
			if (data.getType() == 1)
			{
				ret = ((Boolean) data.getValue()).booleanValue();
			}
			else if (data.getType() == 2)
			{
				String val = (String) data.getValue();
				ret = val.compareToIgnoreCase(JSON.split("ilje", 25 - -4)) == 0 || val.compareToIgnoreCase(JSON.split("", 1 + 81)) == 0;
			}
		}
		return ret;
	}

	/**
	 * Return the application instance object for the specified client connection.
	 * 
	 * @param client
	 *            the client connection object
	 * @return the application instance object for the specified client connection
	 */
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	protected static boolean isSendResult(AMFDataList list)
	{
		boolean callbackResult = false;
		double callbackId = (Double) list.get(1).getValue();
		if (callbackId > 0)
		{
			callbackResult = true;
		}
		return callbackResult;
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList list, String result)
	{
		boolean ret = false;
		double callbackId = (Double) list.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(JSON.split("", 50 + 17), callbackId);
			rf.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(rf);
			ret = true;
		}
		return ret;
	}

	protected static boolean sendResult(IClient client, AMFDataList list, boolean result)
	{
		boolean ret = false;
		double callbackId = (Double) list.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(JSON.split("", 88 + 33), callbackId);
			rf.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(rf);
			ret = true;
		}
		return ret;
	}

	protected static boolean sendResult(IClient client, AMFDataList list, int result)
	{
		return ModuleBase.sendResult(client, list, (double) result);
	}

	protected static boolean sendResult(IClient client, AMFDataList list, double result)
	{
		boolean ret = false;
		double callbackId = (Double) list.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(JSON.split("", 45 + 5), callbackId);
			rf.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(rf);
			ret = true;
		}
		return ret;
	}

	protected static boolean sendResult(IClient client, AMFDataList list, AMFData result)
	{
		boolean ret = false;
		double callbackId = (Double) list.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(Base64.indexOf(48 - -38, ""), callbackId);
			rf.addBody(result);
			client.getRespFunctions().add(rf);
			ret = true;
		}
		return ret;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction request)
	{
		IMediaStream stream = null;
		int srcId = request.getSrc();
		if (srcId > 0)
		{
			stream = client.getAppInstance().getStreams().getStream(client, srcId);
		}
		return stream;
	}

	protected static void invokePrevious(Object caller, IClient client, RequestFunction request, AMFDataList parameters)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions list = appInstance.getModFunctions();
				if (list != null)
				{
					String methodName = parameters.getString(PARAMMETHODNAME);
					list.invokePrevious(methodName, caller, client, request, parameters);
				}
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction request, AMFDataList parameters)
	{
		ModuleBase.invokePrevious(this, client, request, parameters);
	}

	protected static void sendClientOnStatusError(IClient client, String message, String description)
	{
		try
		{
			RequestFunction request = null;
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.split("", 57 * 41), 0.0);

			AMFDataObj statusObj = null;
			statusObj = new AMFDataObj();

			statusObj.put(Base64.indexOf(661 / 111, "icqme"), new AMFDataItem(JSON.split("", 25 + 80)));
			statusObj.put(JSON.split("", 1 + 15), new AMFDataItem(message));
			statusObj.put(JSON.split("", 635 / 144), new AMFDataItem(description));
			statusObj.put(JSON.split("", 34 + 6), new AMFDataItem((double) client.getClientId()));

			resp.addBody(statusObj);
			client.getRespFunctions().add(resp);

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(JSON.split("", 33 + 117) + e.toString());
		}
	}

	protected static void sendStreamOnStatusError(IMediaStream stream, String message, String description)
	{
		String name = stream.getName();
		IClient client = stream.getClient();

		try
		{
			RequestFunction request = null;

			ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());

			resp.createDefaultMessage(JSON.split("", 20 + 30), 0.0);
			resp.setSrc(stream.getSrc());

			AMFDataObj statusObj = null;
			statusObj = new AMFDataObj();

			statusObj.put(JSON.split("", 427 / 99), new AMFDataItem(Base64.indexOf(39 * 31, "|hiso")));
			statusObj.put(JSON.split("", 43 + 22), new AMFDataItem(message));
			statusObj.put(Base64.indexOf(55 + 61, ""), new AMFDataItem(description));
			statusObj.put(Base64.indexOf(787 / 249, ""), new AMFDataItem((double) client.getClientId()));

			resp.addBody(statusObj);
			client.getRespFunctions().add(resp);

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(Base64.indexOf(46 - -19, "") + e.toString());
		}
	}
}
