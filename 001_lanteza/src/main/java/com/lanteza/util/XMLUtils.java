/*
 * Reads values from DOM configuration trees, either by tag name or by XPath with a default.
 * getXMLProperty* evaluate an expression through evaluateNode, take the trimmed text, and fall
 * back to the default when nothing is found. loadConfigProperies selects property nodes by XPath
 * and reads their Name, Value and Type children by tag name. It converts each value in typedValue
 * and stores it with WMSProperties.setProperty.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	// child elements of a property node in the configuration files
	public static final String PROPERTY_NAME = "Name";
	public static final String PROPERTY_VALUE = "Value";
	public static final String PROPERTY_TYPE = "Type";

	public static XPathFactory newXPathFactory()
	{
		// A new factory on every call; XPath objects from it are not thread-safe, so each caller
		// should keep its own.
		return XPathFactory.newInstance();
	}

	// first element below node (in document order) with the given tag name, or null
	public static Node getNodeByTagName(Node node, String tagName)
	{
		NodeList list = null;
		// getElementsByTagName searches all descendants, not just children. Node types other than
		// Element and Document give null.
		if (node instanceof Element)
			list = ((Element) node).getElementsByTagName(tagName);
		else if (node instanceof Document)
			list = ((Document) node).getElementsByTagName(tagName);
		if (list == null || list.getLength() == 0)
			return null;
		return list.item(0);
	}

	// trimmed text of a node, or null
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Node node, String tagName)
	{
		return getNodeValue(getNodeByTagName(node, tagName));
	}

	private static Node evaluateNode(XPath xpath, String expression, Node node)
	{
		if (xpath == null || expression == null || node == null)
			return null;
		try
		{
			// With NODE, the first match in document order is returned, or null when nothing
			// matches.
			return (Node) xpath.evaluate(expression, node, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			// A bad expression or a failed evaluation counts as not found, so callers get their
			// default.
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Node node)
	{
		return evaluateNode(xpath, expression, node) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Node node)
	{
		return getXMLPropertyStr(xpath, expression, node, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Node node, String defaultValue)
	{
		Node found = evaluateNode(xpath, expression, node);
		// A present but empty element gives "", not the default.
		return found == null ? defaultValue : getNodeValue(found);
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Node node, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, node, null);
		// Empty, missing and non-numeric text all fall back to the default; " 12 " was already
		// trimmed and parses.
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Node node, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, node, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Only "true", ignoring case, is true; "yes" or "1" give false.
		return Boolean.parseBoolean(value);
	}

	// loads the property nodes that expression selects below node
	public static void loadConfigProperies(Node node, String expression, WMSProperties properties)
	{
		if (node == null || expression == null || properties == null)
			return;
		try
		{
			NodeList list = (NodeList) newXPathFactory().newXPath().evaluate(expression, node, XPathConstants.NODESET);
			loadConfigProperies(list, properties);
		}
		catch (Exception e)
		{
			// Also rewraps the IllegalArgumentException from typedValue, adding the expression to
			// the message.
			throw new IllegalArgumentException("cannot read properties " + expression + ": " + e.toString(), e);
		}
	}

	// each property node holds a name, a value and an optional type (Boolean, Integer, Long, Double, else String)
	public static void loadConfigProperies(NodeList list, WMSProperties properties)
	{
		if (list == null || properties == null)
			return;
		for (int i = 0; i < list.getLength(); i++)
		{
			Node propertyNode = list.item(i);
			String name = getNodeValueByTagName(propertyNode, PROPERTY_NAME);
			// A property node without a Name is skipped.
			if (name == null || name.length() == 0)
				continue;
			String value = getNodeValueByTagName(propertyNode, PROPERTY_VALUE);
			String type = getNodeValueByTagName(propertyNode, PROPERTY_TYPE);
			// A missing Value is stored as "", which fails for the numeric types.
			properties.setProperty(name, typedValue(type, value == null ? "" : value));
		}
	}

	private static Object typedValue(String type, String value)
	{
		try
		{
			// The type name is matched ignoring case; a null or unknown type keeps the value as a
			// String.
			if ("Boolean".equalsIgnoreCase(type))
				return Boolean.valueOf(value);
			if ("Integer".equalsIgnoreCase(type))
				return Integer.valueOf(value);
			if ("Long".equalsIgnoreCase(type))
				return Long.valueOf(value);
			if ("Double".equalsIgnoreCase(type))
				return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			// For example, Value abc with Type Integer.
			throw new IllegalArgumentException("property value " + value + " is not of type " + type);
		}
		return value;
	}
}
