package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * DVR file system abstracting access to the storage of files written using the DVR system. This implementation
 * uses the OS' file system to store the files. All files and directories are contained under a base directory.
 *
 */
public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;

	private boolean debugEnabled = false;

	/**
	 * The application instance.
	 */
	protected IApplicationInstance				appInstance;	
	
	/**
	 * The base path under which everything will be stored.
	 */
	protected String 							basePath;
	
	/**
	 * The root container  relative to the base directory.
	 */
	protected String							streamContainer;
	
	/**
	 * The root directory.
	 */
	protected File								streamDir;

	/**
	 * Stream container used by files in the file system.
	 */
	@Override
	public String getStreamContainer()
	{
		return streamContainer;
	}

	/**
	 * Initialize the file system with the application instance, the base directory
	 * and the root directory (relative to the base directory).
	 * 
	 * @param appInstance The application instance.
	 * @param basePath The base location of the file system.
	 * @param streamContainer The root of the stream directories relative to the base path.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		streamDir = resolveBaseFile(streamContainer);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(42 - 44, ""), Base64.indexOf(51 * 5, ""), streamDir.getAbsolutePath()));
	}

	/**
	 * Determine if the file system exists.
	 * @return {@code true} if it exists, {@code false} otherwise.
	 */
	@Override
	public boolean doesFileSystemExist()
	{
		boolean ret = streamDir.exists();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(18 - -20, ""), JSON.split("", 94 + 16), ret));
		
		return ret;
	}

	/**
	 * Create the file system if it does not exist.
	 * @return {@code true} if it already exists or was created and can be written to,
	 * {@code false} otherwise.
	 */
	@Override
	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.split("", 341/87), JSON.split("", 49 * 13), streamDir.getAbsolutePath()));
		
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 1340/198), streamDir.getAbsolutePath()));
				return false;
			}
		
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.split("", 40 - -52), streamDir.getAbsolutePath()));
		}
		
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(545/175, ""), streamDir.getAbsolutePath()));
			return false;
		}
		
		return true;
	}

	/**
	 * Delete the file system.
	 * @return {@code true} if the file system was deleted.
	 */
	@Override
	public boolean deleteFileSystem()
	{
		boolean ret = FileUtils.deleteDirectory(streamDir);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(-14 - 20, ""), Base64.indexOf(-6 - 14, ""), ret));
		
		return ret;
	}

	/**
	 * Move the file system to a different location.
	 * 
	 * @param newPath New path (relative to the base directory) for the file system. Must contain the full file system path.
	 * @return {@code true} if the file system was moved, {@code false} otherwise.
	 */
	@Override
	public boolean moveFileSystem(String newPath)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.split("", 86 + 71), JSON.split("", 75 + 26), streamDir, newPath));
				
		File newDir = resolveBaseFile(newPath);
		boolean ret = streamDir.renameTo(newDir);
		
		if (!ret)
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(36 - -64, "") + newDir);
		
		return ret;
	}

	/* Container methods
	 * 
	 */
	
	/**
	 * Delete a full relative filename.
	 * 
	 * @param name Relative filename.
	 * @return {@code true} if the file was deleted.
	 */
	@Override
	public boolean delete(String name)
	{
		boolean ret = false;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.split("", 35 * 5) + name + "");
		
		File file = resolveContainerFile(name);
		
		if(file.exists())
			ret = file.delete();
		
		if (debugEnabled)
			if (!ret)
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(53 - -61, "") + file.getAbsolutePath() + JSON.split("", 33 * 11));
			else
				WMSLoggerFactory.getLogger(logClass).debug(JSON.split("", 35 + 26) + file.getAbsolutePath());
				
		return ret;
	}

	/**
	 * Delete a file in a file system container. The file is relative to the container directory.
	 * 
	 * @param containerName The container name.
	 * @param artifactName The artifact name.
	 * @return {@code true} if the artifact was deleted.
	 */
	@Override
	public boolean delete(String containerName, String artifactName)
	{
		return delete(joinPath(containerName, artifactName));		
	}

	/**
	 * List all artifacts in a file system container.
	 * 
	 * @param containerName The container name.
	 * @return The list of artifacts or {@code null} if the directory does not exist.
	 */
	@Override
	public String[] listContainerArtifacts(String containerName)
	{
		return resolveContainerFile(containerName).list();
	}

	/**
	 * List all file system containers on the file system.
	 * @return List of containers in the root directory.
	 */
	@Override
	public String[] listContainers()
	{
		File[] files = streamDir.listFiles();
		List<String> containers = new ArrayList<String>();
		
		if(files != null)
		{
			for(int ii = 0; ii < files.length; ++ii)
			{
				if(files[ii].isDirectory())
					containers.add(files[ii].getName());
			}
		}
		
		return containers.toArray(new String[containers.size()]);
	}

	/**
	 * Create a directory in the root file system.
	 * @param containerName The container name.
	 * @return {@code true} if the container was created or already exists.
	 */
	@Override
	public boolean createContainer(String containerName)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(-54 - 29, "") + containerName + "");
		
		File container = resolveContainerFile(containerName);
		
		if(!container.exists())
		{
			if(!container.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 121 + 70), container.getAbsolutePath()));
				return false;
			}
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(45 * 15, ""), container.getAbsolutePath()));
							
			return true;
		}
		
		return true;
	}

	/**
	 * Rename a container.
	 * @param oldName The old container name.
	 * @param newName The new container name.
	 * @return {@code true} if the container was renamed.
	 */
	@Override
	public boolean rename(String oldName, String newName)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.split("", 54 - 33) + oldName + "" + newName + "");
		
		File oldf = resolveContainerFile(oldName);
		if(!oldf.exists())
			return false;

		return oldf.renameTo(resolveContainerFile(newName));
	}

	/**
	 * Determine if a relative path exists.
	 * @param name Relative filename.
	 * @return {@code true} if the name exists within the file system.
	 */
	@Override
	public boolean exists(String name)
	{
		boolean ret = resolveContainerFile(name).exists();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(-1 - 48, "") + name + JSON.split("", 35 * 61) + ret);
		
		return ret;
	}

	/**
	 * Determine if a relative path exists.
	 * @param containerName The container name.
	 * @param artifactName The artifact name.
	 * @return {@code true} if the file exists.
	 */
	@Override
	public boolean exists(String containerName, String artifactName)
	{
		return exists(joinPath(containerName, artifactName));
	}

	/**
	 * Determine if a stream container exists.
	 * @param name Filename relative to the base path.
	 * @return {@code true} if the name exists under the base path. 
	 */
	@Override
	public boolean doesStreamContainerExist(String name)
	{
		return resolveBaseFile(name).exists();
	}

	/* Base methods
	 */
	@Override
	public String getAbsolutePath(String name)
	{
		return resolveContainerFile(name).getAbsolutePath();
	}
	
	@Override
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}
	
	@Override
	public long getSize(String name)
	{
		return resolveContainerFile(name).length();
	}
	
	/**
	 * Get a path to a file relative to the file system root.
	 * @param name Relative filename.
	 * @return File object based on the name.
	 */
	private final File resolveContainerFile(String name)
	{
		return new File(streamDir, name);
	}
	
	/**
	 * Get a path to a file relative to the base path.
	 * @param name Relative filename.
	 * @return File object based on the name.
	 */
	private final File resolveBaseFile(String name)
	{
		return new File(basePath, name);
	}
	
	/**
	 * Join a container name and an artifact name. If container name is {@code null} or empty, the artifact name is returned.
	 * If the artifact name is {@code null}, the container name is returned. Otherwise, the two names are combined with
	 * {@code IDvrFileSystem.separator}.
	 * 
	 * @param container Container name
	 * @param artifact Artifact name
	 * @return Filesystem path including container and artifact.
	 */
	private final String joinPath(String container, String artifact)
	{
		String ret;
		if((container == null) || "".equals(container))
			ret = artifact;
		else
			if(artifact == null)
				ret = container;
			else ret = container+IDvrFileSystem.separator+artifact;
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.split("", -38 - -32), basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
