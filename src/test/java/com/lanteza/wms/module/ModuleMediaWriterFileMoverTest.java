/*
 * Checks that the file mover keeps the source recording when copying it to the target fails, even
 * though source deletion is turned on. The application and the stream are recursive proxies, so
 * the mover's calls on them get values or further proxies instead of failing. The target path is
 * made a non-empty directory so that the copy cannot replace it.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ModuleMediaWriterFileMoverTest
{
	private File dir;

	@After
	public void removeDir()
	{
		if (dir != null)
			FileUtils.deleteDirectory(dir);
	}

	// answers each call with a stand-in of the method's interface type, or null
	private static Object stub(final Class<?> type, final MediaStreamMap streams)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				// Only the top-level stream proxy carries the stream map; nested proxies are built
				// with null, so their getStreams falls through to the rules below.
				if (m.getName().equals("getStreams") && streams != null)
					return streams;
				// Every String result is "r", the same base name as the recording r.flv.
				if (m.getReturnType() == String.class)
					return "r";
				// A null for a primitive result would throw in the proxy, so boolean calls get
				// false.
				if (m.getReturnType() == boolean.class)
					return Boolean.FALSE;
				// Results of interface type become further proxies; any other type gets null.
				return m.getReturnType().isInterface() ? stub(m.getReturnType(), null) : null;
			}
		});
	}

	// a recording whose copy fails (the old target can't be replaced) stays in place, though source deletion is on
	@Test
	public void failedCopyKeepsTheSourceRecording() throws Exception
	{
		dir = new File(System.getProperty("java.io.tmpdir"), "mover" + System.nanoTime());
		File target = new File(dir, "out/r.flv");
		// The target is a directory holding a child directory, so the copy cannot replace it.
		new File(target, "old").mkdirs();
		File source = new File(dir, "r.flv");
		FileOutputStream out = new FileOutputStream(source);
		out.write("the recording".getBytes());
		out.close();

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPathTemplate = target.getAbsolutePath();
		mover.extension = ".flv";
		mover.versionExisting = false;
		mover.deleteSource = true;
		IApplicationInstance app = (IApplicationInstance)stub(IApplicationInstance.class, null);
		mover.onWriteComplete((IMediaStream)stub(IMediaStream.class, new MediaStreamMap(app)), source);

		assertTrue(source.exists());
		// The source content is unchanged as well as present.
		assertArrayEquals("the recording".getBytes(), Files.readAllBytes(source.toPath()));
	}
}
