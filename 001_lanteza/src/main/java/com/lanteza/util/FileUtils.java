/*
 * File system helpers: renaming an existing file to a free numbered name, copying by streams,
 * recursive delete and walk, quiet closing, and making names usable as file names. Most failures
 * come back as null or false; copyFile2 is the only helper that declares IOException.
 */
package com.lanteza.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	private static final String INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

	// moves an existing file out of the way to name_N.ext with the first free N
	public static File versionFile(File file)
	{
		if (file == null || !file.exists())
			return null;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File dir = file.getAbsoluteFile().getParentFile();
		// Tries N from 0 upward; for example, clip.mp4 becomes clip_0.mp4, or clip_1.mp4 if that
		// name exists. A name whose only dot is its first character, such as .cfg, counts as
		// having no extension.
		for (int i = 0; ; i++)
		{
			File versioned = new File(dir, base + "_" + i + ext);
			if (!versioned.exists())
				return file.renameTo(versioned) ? versioned : null;
		}
	}

	public static void copyFile2(File src, File dst) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			// An existing destination is overwritten.
			out = new FileOutputStream(dst);
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		}
		finally
		{
			// Both streams are closed even when the copy fails, and errors on close are dropped.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	// deletes a directory with everything in it
	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return false;
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// Results of deleting children are ignored, so this returns false if anything inside
		// remained; for a plain file listFiles is null and the file itself is deleted.
		return dir.delete();
	}

	// hands every file and directory below dir to the processor, depth first
	public static void traverseDirectory(File dir, IFileProcess processor)
	{
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// A directory is passed to the processor before its contents.
			processor.onFile(file);
			if (file.isDirectory())
				traverseDirectory(file, processor);
		}
	}

	public static void closeQuietly(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			// Only IOException is swallowed; runtime exceptions still propagate.
			closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	// replaces characters that file systems do not allow in a name
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder ret = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Example: "a:b?.mp4" becomes "a_b_.mp4"; control characters below 32 are replaced
			// too.
			ret.append((c < 32 || INVALID_FILENAME_CHARS.indexOf(c) >= 0) ? '_' : c);
		}
		return ret.toString();
	}
}
