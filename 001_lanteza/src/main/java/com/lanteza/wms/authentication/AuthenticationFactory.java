/*
 * Builds an authentication provider by name. It looks up the named AuthenticationItem in the
 * virtual host's authentication list, loads the class that item names by reflection, creates it
 * with its no-argument constructor and initializes it. One overload initializes the provider with
 * the application instance and the other with the virtual host. Both return null when the host is
 * null, the name is not configured, the class name is empty, or any step throws; failures are
 * logged and never propagated to the caller.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	static public IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authObj = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			if(vhost!=null)
			{
				AuthenticationList authList = vhost.getAuthenticationList();
				AuthenticationItem authItem = authList.getAuthenticationItem(name);
				if(authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.split("", 655 / 127)+name);
					// An unknown name returns null before any class loading is tried.
					return authObj;
				}
				String objName = authItem.getBaseClass();
				// A null or empty class name is not an error: the method falls through and returns
				// null.
				if (objName != null && objName.length() != 0) {
					Class<?> c = Class.forName(objName);
					// The named class needs an accessible no-argument constructor, and it must
					// implement IAuthenticate; otherwise the exception is caught below and null is
					// returned.
					authObj = (IAuthenticate) c.newInstance();
					if (authObj != null)
						authObj.init(appInstance, authItem);
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.indexOf(1272 / 186, "")+e.toString());
			e.printStackTrace();
		}
		return authObj;
	}
	
	static public IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authObj = null;
		try
		{
			if(vhost!=null)
			{
				AuthenticationList authList = vhost.getAuthenticationList();
				AuthenticationItem authItem = authList.getAuthenticationItem(name);
				if(authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.indexOf(82 - 75, "")+name);
					return authObj;
				}
				String objName = authItem.getBaseClass();
				if (objName != null && objName.length() != 0) {
					Class<?> c = Class.forName(objName);
					authObj = (IAuthenticate) c.newInstance();
					if (authObj != null)
						authObj.init(vhost, authItem);
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.split("", 5 * 27)+e.toString());
			e.printStackTrace();
		}
		return authObj;
	}
	
}
