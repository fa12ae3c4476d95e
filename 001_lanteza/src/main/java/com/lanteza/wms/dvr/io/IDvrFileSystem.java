/*
 * Declares storage for stream stores as a base path holding containers, and containers holding
 * artifacts. It can list, create, rename, test, size and delete containers and artifacts, and
 * create, delete or move the whole file system.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Separator joining names inside this file system's paths; it is a forward slash on every
	 * platform, whatever the local one.
	 */
	public static final String separator = "/";

	public String getStreamContainer();
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newPath);
	public boolean delete(String name);
	public boolean delete(String containerName, String artifactName);
	public String[] listContainerArtifacts(String containerName);
	public String[] listContainers();
	public boolean createContainer(String containerName);
	public boolean rename(String oldName, String newName);
	public boolean exists(String name);
	public boolean exists(String containerName, String artifactName);
	public boolean doesStreamContainerExist(String name);
	public String getAbsolutePath(String name);
	public String getBasePath();
	public long getSize(String name);
}
