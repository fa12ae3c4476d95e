/*
 * Holds per-application transcoder settings: the application instance plus a template name and the
 * profile and template directories. Each setting starts at a default and can be replaced by its
 * setter.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * These defaults apply until a setter replaces them; both directories are relative paths.
	 */
	private String templateName = "transrate.xml";
	private String profileDir = "transcoder/profiles";
	private String templateDir = "transcoder/templates";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
}
