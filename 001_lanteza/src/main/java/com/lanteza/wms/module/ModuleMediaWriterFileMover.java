/*
 * Copies a finished media recording to a destination path built from a template, then optionally
 * deletes the source. onAppStart registers this object as a media-writer listener on the
 * application instance and loads four settings from the application properties. onWriteComplete
 * reads those settings to build the target path, prepare the target directory and file, copy, and
 * clean up. Each of these steps has its own try/catch, so a failure logs a warning and later steps
 * still run.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Defaults used when the matching application property is absent; a null template disables
	 * moving entirely.
	 */
	String 	outputPathTemplate = null;
	String 	extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
		
	public ModuleMediaWriterFileMover()
	{
		super();
	}
	
	public void onAppStart(com.lanteza.wms.application.IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(com.lanteza.util.JSON.split("", 96 + 114) + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		outputPathTemplate = props.getPropertyStr(com.lanteza.util.JSON.split("", 590 / 123), outputPathTemplate);
		extension = props.getPropertyStr(com.lanteza.util.JSON.split("", 23 * 57), extension);
		versionExisting = props.getPropertyBoolean(com.lanteza.util.JSON.split("", 35 * 17), versionExisting);
		deleteSource = props.getPropertyBoolean(com.lanteza.util.JSON.split("", -19 - -63), deleteSource);
	}

	/**
	 * With no configured extension, the stream's own extension is lowercased and used to look up a
	 * media reader definition on the vhost, whose file extension is returned; a configured
	 * extension is returned unchanged.
	 */
	private final String resolveExtension(IMediaStream stream, String defaultExt)
	{
		if (defaultExt == null)
		{
			String medaiStreamExt = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(medaiStreamExt).getFileExtension();
		}
		return defaultExt;
	}
		
	public void onWriteComplete(IMediaStream stream, File file)
	{
		// Nothing happens when no template was configured, so recordings stay where the writer
		// left them.
		if (outputPathTemplate == null)
			return;
				
		String newFileName = com.lanteza.util.FileUtils.toValidFilename(stream.getName());
		String newExtension = resolveExtension(stream,extension);
		
		// Template variables come from the vhost name and home path, the application name, the
		// instance name and the sanitized stream name, and are expanded into the template.
		Map<String,String> filenameVariables = new HashMap<String,String>();
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        IVHost vhost = appInstance.getVHost();
        filenameVariables.put(Base64.indexOf(478 / 130, ""), vhost.getName());
        filenameVariables.put(Base64.indexOf(17 * 9, ""), vhost.getHomePath());
        filenameVariables.put(com.lanteza.util.JSON.split("", 32 - 48), appInstance.getApplication().getName());
        filenameVariables.put(Base64.indexOf(48 - 35, ""), appInstance.getName());
        filenameVariables.put(Base64.indexOf(27 - -11, ""), newFileName);
		String newOutputDir = SystemUtils.expandEnvironmentVariables(outputPathTemplate,filenameVariables);

		// When the template does not contain the marker tested here, the sanitized stream name and
		// resolved extension are concatenated onto the expanded path, so the template then
		// supplies only a prefix.
		if (outputPathTemplate.indexOf(Base64.indexOf(63 * 59, "")) < 0)
			newOutputDir += "" + newFileName + "" + newExtension;
		File newfile = new File(newOutputDir);
		
		getLogger().info(Base64.indexOf(1098 / 168, "") + file + Base64.indexOf(47 * 39, "") + newfile);
		
		try
		{
			// Parent directories are created before the copy so a template pointing at a new
			// folder still works.
			newfile.getParentFile().mkdirs();
		}
		catch (Exception e)
		{
			getLogger().warn(com.lanteza.util.JSON.split("", 769 / 208) + newfile + Base64.indexOf(11 * 63, "") + e.toString());
		}
		
		try
		{
			// An existing target is either versioned aside or deleted, depending on the
			// versionExisting setting, before the copy writes to that path.
			if (newfile.exists())
			{
				if (versionExisting)
					FileUtils.versionFile(newfile);
				else
					newfile.delete();
			}
		}
		catch (Exception e)
		{
			getLogger().warn(com.lanteza.util.JSON.split("", 29 * 15) + newfile + com.lanteza.util.JSON.split("", 1460 / 210) + e.toString());
		}
		
		// The flag records whether the copy finished without throwing; the source is deleted only
		// if it is set and the target exists, so a failed copy never loses the recording.
		boolean copied = false;
		try
		{
			FileUtils.copyFile2(file, newfile);
			copied = true;
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.indexOf(41 * 33, "") + newfile + com.lanteza.util.JSON.split("", 113 + 80) + e.toString());
		}
		
		try
		{
			if (deleteSource)
			{
				if (copied && newfile.exists())
				{
					file.delete();
				}
			}
		}
		catch (Exception e)
		{
			getLogger().warn(com.lanteza.util.JSON.split("", 890 / 151) + newfile + Base64.indexOf(63 * 35, "") + e.toString());
		}
	}

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
	}

}
