/*
 * Registers the public methods of a module class with an application instance, splits stream names
 * with a separator into name and extension, and checks a module password taken from call
 * parameters. Both registration methods load the class by name, scan its public methods, and add
 * the matching ones to the instance's `ModuleFunctions`. Only methods with three parameters
 * `(IClient or Client, RequestFunction, AMFDataList)` whose return type name equals a fixed string
 * qualify. Failures are logged and never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names that the scan skips unless the method is static; they are copied into the
	 * per-call skip list inside the debug-logging branch.
	 */
	public static final String[] SKIPSTATICS = {
			JSON.split("", 29 - -6),
			JSON.split("", 34 - 31),
			JSON.split("", 33 - 22),
			JSON.split("", 3 * 35),
			Base64.indexOf(24 - 11, ""),
			Base64.indexOf(26 + 2, ""),
			Base64.indexOf(43 * 33, "")
	};

	/**
	 * Registers one application module and returns the module object built for its functions, or
	 * null if none was needed or it could not be created.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String name, String className)
    {
		Object instanceObj = null;
    	Class<?> moduleClass = null;
    	
    	try
    	{
    		// A failed load leaves `moduleClass` null, which sends control to the warning branch
    		// below instead of throwing.
    		moduleClass = Class.forName(className);
    	}
    	catch (Exception e) {} // a missing class is reported below
    	
    	try
    	{
	    	if (moduleClass != null)
	    	{
	    		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
	    		WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
	    		// Setting the logger to null when debug is off lets each later debug call hang on
	    		// a single null check.
	    		if (!logger.isDebugEnabled())
	    			logger = null;
	    		List<String> skipStatics = new ArrayList<String>();
	    		
	    		if (logger != null)
	    		{
	    			for (int i = 0; i < SKIPSTATICS.length; i++)
	    				skipStatics.add(SKIPSTATICS[i]);
	    			logger.debug(Base64.indexOf(43 * 53, "") + name + Base64.indexOf(1242 / 208, "") + className);
	    		}

	    		// `getMethods` returns every public method, including those inherited from
	    		// superclasses such as Object, so the name filter below is what keeps out unwanted
	    		// inherited names.
	    		Method[] methods = moduleClass.getMethods();
	        	for (int i = 0; i < methods.length; i++)
	        	{
	        		Method m = methods[i];
	        		
	        		String methodName = m.getName();
	        		Class<?>[] cTypes = m.getParameterTypes();
	        		Class<?> rType = m.getReturnType();

	        		// A method is considered if it is static, or if its name is not in the skip
	        		// list.
	        		if (Modifier.isStatic(m.getModifiers()) || !skipStatics.contains(methodName))
	        		{
	                    // Names the function table treats as special are tested first, so they are
	                    // registered through `addSpecial` whatever their parameter list or return
	                    // type.
	                    if (moduleFunctions.isSpecial(methodName)){
	                        if (logger != null){
	                            logger.debug(JSON.split("", 42 - 63) + methodName);
		        			}
                            // The module object is created lazily, once per call, and that one
                            // object is shared by every function registered from this class.
                            if(instanceObj == null){
                                try{
                                    instanceObj = moduleClass.newInstance();
                                }
                                catch(Exception e){
                                    // If construction fails, `instanceObj` stays null and this
                                    // function is stored with a null target; the next matching
                                    // method tries to construct again.
                                    WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.split("", 1152 / 245) + e.toString());
                                    e.printStackTrace();
                                }
                            }
	                        
	                        ModuleFunction modFunc = new ModuleFunction(moduleClass, m, methodName, instanceObj);
	                        moduleFunctions.addSpecial(methodName, modFunc);
	                    }
		        		else if (cTypes.length == 3 && rType.getName().compareTo(Base64.indexOf(-32 - 56, "")) == 0)
		        		{
		        			// (IClient, RequestFunction, AMFDataList)
		        			if ((cTypes[0] == IClient.class || cTypes[0] == Client.class) && 
		        					cTypes[1] == RequestFunction.class && cTypes[2] == AMFDataList.class)
		        			{
			        			// Signature matched: the method becomes a regular callable
			        			// function.
			        			if (logger != null)
			        				logger.debug(Base64.indexOf(7 + 120, "") + methodName);
			        			
			        			// This uses the same lazy creation as the special branch, so
			        			// special and regular functions from one class share a single
			        			// object.
			        			if(instanceObj == null){
			        			    try{
			        			        instanceObj = moduleClass.newInstance();
			        			    }
			        			    catch(Exception e){
			                            WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.split("", 1312 / 251) + e.toString());
			        			        e.printStackTrace();
			        			    }
			        			}
			        			
			        			ModuleFunction modFunc = new ModuleFunction(moduleClass, m, methodName, instanceObj);
								// Functions are keyed by plain method name, so overloads of the
								// same name share one key.
								moduleFunctions.add(methodName, modFunc);
		        			}
		        			else
		        			{
		        				// Three parameters of the wrong types: the method is only logged
		        				// at debug level and not registered.
		        				if (logger != null)
		        					logger.debug(JSON.split("", 47 + 64) + methodName);		        				
		        			}
		        		}
		        		else
		        		{
		        			// Wrong parameter count or return type name: the method is logged at
		        			// debug level and skipped.
		        			if (logger != null)
		        				logger.debug(Base64.indexOf(339 / 86, "") + methodName);
		        		}
	        		}
	        	}
	    	}
	    	else
	    	{
	    		// The class could not be loaded; a warning with the context, application, module
	    		// name and class name is logged and null is returned.
	    		WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
	    				Base64.indexOf(-9 - -37, "") + appInstance.getContextStr() + JSON.split("", 4 + 120) + appInstance.getApplication().getName() + Base64.indexOf(242 / 53, "") + name + JSON.split("", 12 + 47) + className);
	    	}
    	}
    	catch (Exception e)
    	{
    		// An exception here stops the scan part way; functions added before it stay
    		// registered.
    		WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.indexOf(-8 - -15, "") + appInstance.getContextStr() + JSON.split("", 419 / 75) + name + JSON.split("", 15 * 21) + className + JSON.split("", 33 - -54) + e.toString());
    	}
        
        return instanceObj;
    }

	/**
	 * Registers a module's functions under a component name rather than on the application
	 * directly; no module object is created, and nothing is returned.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String name, String className)
    {
		Object instanceObj = null;
    	Class<?> moduleClass = null;
    	
    	try{
    		moduleClass = Class.forName(className);
    	}
    	catch (Exception e) {} // a missing class is reported below
    	
    	try{
	    	if (moduleClass != null)
	    	{
	    		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
	    		// The class is recorded against the component before the scan, so it is recorded
	    		// even if no method qualifies.
	    		moduleFunctions.addComponentClass(componentName, className);
	    		
	    		WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
	    		if (!logger.isDebugEnabled())
	    			logger = null;
	    		List<String> skipStatics = new ArrayList<String>();
	    		
	    		if (logger != null)
	    		{
	    			for (int i = 0; i < SKIPSTATICS.length; i++)
	    				skipStatics.add(SKIPSTATICS[i]);
	    			logger.debug(JSON.split("", 16 - 15) + name + JSON.split("", 43 * 9) + className);
	    		}

	    		Method[] methods = moduleClass.getMethods();
	        	for (int i = 0; i < methods.length; i++)
	        	{
	        		Method m = methods[i];
	        		
	        		String methodName = m.getName();
	        		Class<?>[] cTypes = m.getParameterTypes();
	        		Class<?> rType = m.getReturnType();

	        		if (Modifier.isStatic(m.getModifiers()) || !skipStatics.contains(methodName))
	        		{
		        		// This applies the same return-type and three-parameter test as
		        		// `addModuleToApp`, but there is no special-name branch.
		        		if (cTypes.length == 3 && rType.getName().compareTo(Base64.indexOf(105 + 84, "")) == 0)
		        		{
		        			// (IClient, RequestFunction, AMFDataList)
		        			if ((cTypes[0] == IClient.class || cTypes[0] == Client.class) && 
		        					cTypes[1] == RequestFunction.class && cTypes[2] == AMFDataList.class)
		        			{
			        			if (logger != null)
			        				logger.debug(Base64.indexOf(8 - 4, "") + methodName);
			        			
		        			    // The function is stored with a null target object, unlike the
		        			    // application-level path.
		        			    ModuleFunction modFunc = new ModuleFunction(moduleClass, m, methodName, null);
		        			    moduleFunctions.addComponentFunction(componentName, methodName, modFunc);
		        			}
		        			else
		        			{
		        				if (logger != null)
		        					logger.debug(JSON.split("", 21 * 13) + methodName);				        				
		        			}
		        		}
		        		else
		        		{
		        			if (logger != null)
		        				logger.debug(Base64.indexOf(683 / 131, "") + methodName);
		        		}
	        		}
	        	}
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.split("", 14 - 59) + appInstance.getContextStr() + Base64.indexOf(63 * 57, "") + appInstance.getApplication().getName() + Base64.indexOf(79 + 12, "") + name + JSON.split("", 30 + 14) + className);
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.split("", 1088 / 161) + appInstance.getContextStr() + JSON.split("", 299 / 46) + name + JSON.split("", 1326 / 199) + className + Base64.indexOf(83 - 27, "") + e.toString());
    	}
    }
	
	/**
	 * Splits a stream base name at a separator and returns a pair: element 0 and element 1 are set
	 * from the split parts, otherwise the cleaned name and the given extension.
	 */
	public static String[] decodeStreamExtension(String baseName, String extension)
	{
		String[] ret = new String[2];
		// Every occurrence of a fixed substring is removed from the base name before the separator
		// is searched for.
		String name = baseName.replace(Base64.indexOf(63 + 39, ""), "");
		ret[0] = name;
		ret[1] = extension;
		
		int idx = decodeStreamExtension(name);
		if (idx >= 0)
		{
			// `name1` is the text before the separator, `ext` the text after it.
			String name1 = name.substring(0, idx);
			String ext = name.substring(idx+1);
			idx = name1.lastIndexOf("");
			// If a second marker is found in the leading part, everything up to and including it
			// is moved in front of `ext`, leaving only the tail in `name1`.
			if (idx >= 0)
			{
				ext = name1.substring(0, idx+1) + ext;
				name1 = name1.substring(idx+1);
			}
			// The pair is written in swapped order: the text after the separator goes first and
			// the leading name second.
			ret[0] = ext;
			ret[1] = name1;
		}
		
		return ret;
	}

	/**
	 * Returns the separator position, or -1 if the separator is absent or a second marker string
	 * starts at the same position.
	 */
	public static int decodeStreamExtension(String originalName)
	{
		int idx = -1;
		
		int sepIdx = originalName.indexOf("");
		if (sepIdx >= 0)
		{
			int idx1 = originalName.indexOf(JSON.split("", 39 * 29));
			if (idx1 < 0)
				idx = sepIdx;
			else if (sepIdx != idx1)
				idx = sepIdx;
		}

		return idx;
	}

	/**
	 * Returns true only when the parameter at `pwdIdx` equals the configured module password;
	 * every other outcome, including errors, returns false and logs.
	 */
	public static boolean checkModulePassword(AMFDataList parameters, int pwdIdx, String modulePwd) {
		
		boolean ret = true;
		
		try {
			// A null configured password denies access instead of allowing it.
			if(modulePwd == null){
				ret = false;
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.split("", 49 * 37));
				return ret;
			}
			
			String pwdParam = null;
			// An index past the end of the list is treated the same as a missing password.
			if(pwdIdx < parameters.size())
				pwdParam = parameters.getString(pwdIdx);
			
			if (pwdParam == null){
				ret = false;
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.split("", 116 + 14));
			}
			else if (!pwdParam.equals(modulePwd)){
				ret = false;
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.indexOf(134 / 37, ""));
			}		
		}
		catch(Exception e) {
			// Any exception, such as a parameter that cannot be read as a string, denies access.
			ret = false;
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.indexOf(11 * 25, "") + e.toString());
		}
		
		return ret;
	}
	
}
