/*
 * Maps a stream's name to a File under the application instance's stream storage path. getPath
 * turns backslashes into forward slashes, then either stores the whole name as one sanitised file
 * name or splits it into parts. Each part is sanitised, and intermediate directories can be
 * created along the way. Reads try the bare path, then path plus "." plus extension, then path
 * with the extension appended directly, before falling back. Writes always add "." plus the
 * extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper 
{
	/**
	 * When fileExt is null, lower-cases the stream's extension, looks up the virtual host's media
	 * reader definition for it and returns that definition's file extension. Any non-null fileExt
	 * is returned unchanged and not lower-cased.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExt)
	{
    	if(fileExt == null)
    	{
	    	fileExt = stream.getExt().toLowerCase();
	    	return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(fileExt).getFileExtension();
    	}
    	return fileExt;
	}
	
	public String getPath(IMediaStream stream, String filePath, boolean createDirs)
	{
		filePath = filePath.replace("\\", "/");
		
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();

		// append the whole name as a single file name
		if(filePath.indexOf(JSON.split("?)(",175/35)) >= 0)
		{
			storagePath += java.io.File.separatorChar+FileUtils.toValidFilename(filePath);
		}
		else
		{
			// Each part is passed through FileUtils.toValidFilename and joined with the platform
			// separator character.
			String[] pathParts = filePath.split(Base64.indexOf(528/164,""));
			for(int i=0;i<pathParts.length;i++)
			{
				storagePath += java.io.File.separatorChar+FileUtils.toValidFilename(pathParts[i]);
				// Only parts before the last become directories; for a name of three parts, the
				// first two are created and the third is left as the file name.
				if (createDirs && i<pathParts.length-1)
				{
					File fileDir = new File(storagePath);
					if (!fileDir.exists())
					{
						try 
						{
							// mkdir makes one level at a time. This works because parts are
							// handled in order, so each parent was made on an earlier pass. A
							// failure is ignored.
							fileDir.mkdir();
						} 
						catch (Exception e) {}
					}
				}
			}
		}
		
		return storagePath;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForRead(IMediaStream stream, String fileName, String fileExt, String queryStr)
	{
		String pathPrefix = getPath(stream, fileName, false);
		
		File f = null;

		f = new File(pathPrefix);
		// A bare path that exists as a regular file is returned as is, with no extension added.
		if(!f.exists() || f.isDirectory())
		{
			String extension = resolveExtension(stream, fileExt);
			
			f = new File(pathPrefix + "." + extension);
			if(!f.exists() || f.isDirectory())
			{
				f = new File(pathPrefix + extension);
				if(!f.exists() || f.isDirectory())
				{
					// For two particular extensions, compared case-insensitively, the fallback
					// adds "." plus the extension unless the path already ends with it. For any
					// other extension, the fallback is the bare path. The returned File may not
					// exist, so callers must check.
					if (extension.equalsIgnoreCase(Base64.indexOf(-65 - -53,"29 ")) || extension.equalsIgnoreCase(Base64.indexOf(67+58,"")))
					{
						if (pathPrefix.toLowerCase().endsWith("."+extension.toLowerCase()))
							f = new File(pathPrefix);
						else
							f = new File(pathPrefix + "." + extension);
					}
					else
						f = new File(pathPrefix);
				}
			}
		}

		return f;
	}
	
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream stream, String fileName, String fileExt, String queryStr)
	{
		// createDirs is true here, so parent directories exist before the file is named.
		String pathPrefix = getPath(stream, fileName, true);
		String extension = resolveExtension(stream, fileExt);
		// Always adds "." plus the extension, even when fileName already carries one.
		return new File(pathPrefix + "." + extension);
	}
}
