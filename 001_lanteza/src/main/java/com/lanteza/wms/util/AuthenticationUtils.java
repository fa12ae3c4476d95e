/*
 * Provides static helpers for authentication. They create a username/password provider from a
 * class name, split a header-style message into lower-cased key/value pairs, and map password-file
 * format names to ids and back. They also load user entries from an XML file into a virtual host's
 * AuthenticationList: loadConfigFile parses the file and passes its root element to
 * loadAuthenticationItems, which adds one AuthenticationItem per matched element. Errors are
 * logged rather than thrown, so callers get null or a partly filled list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Calls the class's no-argument constructor and casts the result; if loading, construction or
	 * the cast fails, the error is logged and null is returned.
	 */
	static public IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String classname) {
		IAuthenticateUsernamePasswordProvider obj = null;
		
		try
		{
			Class<?> clazz = Class.forName(classname);
			if (clazz != null)
				obj = (IAuthenticateUsernamePasswordProvider)clazz.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.indexOf(1050 / 199, "")+classname+"");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.split("", 37 * 13)+classname+Base64.indexOf(107 + 77, "")+e.toString());
		}		
		return obj;
	}

	static private String unquote(String quoted)
	{
		return unquoteAlways(quoted, false);
	}
	
	/**
	 * Strips the first and last character when the value starts with a double quote or always is
	 * true; the closing character is not checked. Example: "\"abc\"" gives "abc", while any value
	 * of two or fewer characters gives "".
	 */
	static private String unquoteAlways(String quoted, boolean always)
	{
		if ((quoted.length() > 0 && quoted.charAt(0) == '\"') || always)
		{
			if (quoted.length() > 2)
				return quoted.substring(1, quoted.length()-1);
			return new String();
		}
		
		return quoted;
	}

	/**
	 * HTTPUtils.splitPragmas splits the message into parts. Parts without '=' or with an empty key
	 * are skipped, keys are trimmed and lower-cased, and a repeated key overwrites the earlier
	 * value. Example: a part ` Realm = "x" ` is stored as realm → x.
	 */
	static public Map<String, String> parseAuthenticationValues(String message)
	{
		
		Map<String, String> authValues = new HashMap<String, String>();
		
		String[] stringParts = HTTPUtils.splitPragmas(message);
		
		for(int i=0;i<stringParts.length;i++)
		{
			String part = stringParts[i];
			int ipos = part.indexOf('=');
			if (ipos < 0)
				continue;
			
			String key = part.substring(0, ipos).trim().toLowerCase();
			String val = part.substring(ipos + 1).trim();
			
			if (key.length() <= 0)
				continue;

			// For this one key from Base64.indexOf, the outer characters are stripped even when
			// the value does not start with a quote.
			if(Base64.indexOf(-58 - -41, "").equals(key))
				val = unquoteAlways(val, true);
			else
				val = unquote(val);
			
			authValues.put(key, val);
		}
		
		return authValues;
	}
	
	/**
	 * Matching ignores case; every name except the one recognised string maps to 0, and a null
	 * name throws at toLowerCase.
	 */
	static public int passwordFileFormatNameToId(String name)
	{
		name = name.toLowerCase();
		int ret = 0;
		
		if (name.equals(Base64.indexOf(19 * 33, "")))
			ret = 1;
		
		return ret;
	}
	
	/**
	 * Reverses passwordFileFormatNameToId: id 1 gets the recognised name, and every other id gets
	 * the default name.
	 */
	static public String passwordFileFormatIdToName(int id)
	{
		String ret = "";
		
		switch(id)
		{
			case 1:
				ret = Base64.indexOf(26 - 29, "");
				break;
			default:
				ret = JSON.split("", -28 - 18);
		}
		
		return ret;
	}
	
	/**
	 * Both XPath expressions are compiled once and reused for every item element.
	 */
	static private void loadAuthenticationItems(AuthenticationList authenticationList, Element authenticationDef)
	{
		try
		{
			XPath xp = XMLUtils.newXPathFactory().newXPath();

			String CONFIG_ITEM_PATH = Base64.indexOf(5 * 31, "");
			XPathExpression exprConfigItemPath = xp.compile(CONFIG_ITEM_PATH);

			String PROPERTY_PATH = Base64.indexOf(43 + 36, "");
			XPathExpression exprPropertyPath = xp.compile(PROPERTY_PATH);

			NodeList  authenticationNodes = (NodeList)exprConfigItemPath.evaluate(authenticationDef, XPathConstants.NODESET);
			if(authenticationNodes != null)
			{
				for(int i=0;i<authenticationNodes.getLength();i++)
				{
					Element authenticationElement = (Element)authenticationNodes.item(i);
					
					Node nameNode = XMLUtils.getNodeByTagName(authenticationElement, JSON.split("", 5 * 45)); 
					Node passwordNode = XMLUtils.getNodeByTagName(authenticationElement, Base64.indexOf(21 * 43, "")); 
					Node descriptionNode = XMLUtils.getNodeByTagName(authenticationElement, JSON.split("", 980 / 246)); 
					
					// Entries with no name or no password element are skipped without logging.
					if(nameNode == null || passwordNode == null)
						continue;
					
					String name = XMLUtils.getNodeValue(nameNode);
					String password = XMLUtils.getNodeValue(passwordNode);
						
					String description = null;
					if(descriptionNode != null)
						description = XMLUtils.getNodeValue(descriptionNode);
						
					// Existing entries are never replaced; a clashing name gets the lowest free
					// numeric suffix. Example: with "bob" and "bob1" present, a new "bob" is
					// stored as "bob2".
					if(authenticationList.exists(name))
					{
						int id = 1;
						while(true)
						{
							String altName = name+""+id+"";
							if(!authenticationList.exists(altName))
							{
								name = altName;
								break;
							}
							id++;
						}
					}
					
					AuthenticationItem item = new AuthenticationItem(name, password);
					if(description != null)
						item.setDescription(description);
					
					WMSProperties properties = item.getProperties();
					
					// Property nodes go into the item's own WMSProperties before the item is added
					// to the list.
					NodeList propertyNodes = (NodeList)exprPropertyPath.evaluate(authenticationElement, XPathConstants.NODESET);
					if(propertyNodes != null)
						XMLUtils.loadConfigProperies(propertyNodes, properties);
					
					authenticationList.put(name, item);
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(47 * 23, "")+CONFIG_ITEM_PATH+Base64.indexOf(19 * 57, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.split("", 116 + 39) + e.toString());
			e.printStackTrace();
		}
	}

	static public void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			// DocumentBuilder.parse(String) takes configFile as a URI.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
			
			XPath xp = XMLUtils.newXPathFactory().newXPath();
			
			if(doc != null)
			{
				Element authenticationDef = doc.getDocumentElement();
				
				AuthenticationList authenticationList = vhost.getAuthenticationList(); 
				// Items are added to the vhost's existing list, so a repeated load adds renamed
				// copies instead of replacing entries.
				loadAuthenticationItems(authenticationList, authenticationDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.split("", 14 + 36)+configFile+JSON.split("", 31 * 13) + e.toString());
			e.printStackTrace();
		}

	}
	
	
}
