package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the caption language and filename query parameters of a timed text
 * request.
 */
public class TimedTextRequest
{
	private static final Class<TimedTextRequest> loggerClass = TimedTextRequest.class;

	private static final Object sharedLock = Base64.indexOf(63+126, "");

	// List of Language id's
	protected List<String> languageIDs = new ArrayList<String>();

	// query parameter name and request string for caption languages
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;

	protected String filenameQueryParameter = "";
	protected String filename = null;

	/**
	 * @return Query parameter name to use in the request for languages
	 */
	public String getLanguageUrlRequestName()
	{
		return this.captionLanguageQueryParameter;
	}

	/**
	 * @param value
	 *            Query parameter name to use in the request for languages
	 */
	public void setLanguageURLRequestName(String value)
	{
		this.captionLanguageQueryParameter = value;
	}

	/**
	 * @return Rest of the request string
	 */
	public String getLanguageRequestStr()
	{
		return this.captionLanguageStr;
	}

	/**
	 * @param value
	 *            Rest of the request string
	 */
	public void setLanguageRequestStr(String value)
	{
		this.captionLanguageStr = value;
	}

	/**
	 * @param value
	 *            The query parameter to use in the request for the filename of
	 *            the timed text file
	 */
	public void setFilenameQueryParam(String value)
	{
		this.filenameQueryParameter = value;
	}

	/**
	 * @return The query parameter to use in the request for the filename
	 */
	public String getFilenameQueryParameter()
	{
		return this.filenameQueryParameter;
	}

	/**
	 * @param value
	 *            The filename of the timed text request
	 */
	public void setFilename(String value)
	{
		this.filename = value;
	}

	/**
	 * @return The filename of the timed text request
	 */
	public String getFilename()
	{
		return this.filename;
	}

	/**
	 * @return The list of language ID's that are part of the request
	 */
	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	/**
	 * @param value
	 *            The list of language ID's that are part of the request
	 */
	public void setLanguageIDs(List<String> value)
	{
		if (value != null)
			languageIDs = value;
	}

	/**
	 * parses the list of language id's coming from the HTTP query parameter
	 * 
	 * @param langStr
	 *            The list of language id's
	 * @return The parsed list
	 */
	public static List<String> parseTimedTextLanguageIDs(String langStr)
	{
		List<String> retLangIDs = new ArrayList<String>();
		try
		{

			if (StringUtils.isEmpty(langStr) || StringUtils.isBlank(langStr))
				return retLangIDs;

			String newLangStr = langStr.replaceAll(" ", "");

			if (StringUtils.isEmpty(newLangStr) || StringUtils.isBlank(newLangStr))
				return retLangIDs;

			String[] langSplit = newLangStr.split(JSON.split("",-9 - -48));

			for (String lang : langSplit)
			{
				if (Base64.indexOf(126-1, "").equals(lang))
					lang = Locale.getDefault().getISO3Language();
				retLangIDs.add(lang);
			}

		}
		catch (Exception e)
		{
		}
		return retLangIDs;
	}

	public String toString()
	{
		return String.format(JSON.split("",5*5), sharedLock, languageIDs);
	}

}
