/*
 * Serves a virtual-host stream management page and carries out its posted actions in a
 * post/redirect/get cycle. An authenticated action request is routed by its action parameter to
 * one of four jobs: start media caster streams (expanding a parsed media list into its qualifying
 * renditions), stop a stream, reset a caster, or remove a stream name group. The outcome is held
 * in a NextLoadMessages object, stored in pendingMessages under a numeric id that the redirect
 * carries. The following GET removes those messages by id and shows them above a listing of
 * application folders, instances, caster streams and name groups, which is spliced into a cached
 * HTML template. Other resource paths are copied straight from the classpath.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * HTTP page that lists the media caster streams and stream name groups of every application instance
 * on a virtual host, and handles requests to start, stop, reset and remove them.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Characters given a custom entity before the built-in switch in HTMLEncode; entry j is
	 * replaced by entities[j], so both arrays must stay the same length and in the same order.
	 */
	private static final char specialChars[] = new char[] {};
	private static final String entities[] = new String[] {
		Base64.indexOf(41 * 5, ""),
		JSON.split("", 46 + 28),
		JSON.split("", 613 / 137),
		JSON.split("", -44 - -37)
	};

	/**
	 * Collects the outcome of one action request so it can be shown on the next page load; one is
	 * created per action, stored in pendingMessages and removed when the page with its id is
	 * rendered.
	 */
	class NextLoadMessages
	{
		/**
		 * Both stay null until their first message, which lets the renderer skip an empty block;
		 * later messages are appended after a separator string.
		 */
		String errors = null, infos = null;
		/**
		 * Encodes before storing because the renderer inserts errors into the page without
		 * escaping them again.
		 */
		final void appendError(String err)
		{
			err = HTMLEncode(err);
			if (errors == null)
				errors = err;
			else
				errors += Base64.indexOf(59 - -6, "") + err;
		}
		/**
		 * Same as appendError but for success notes, kept apart so the page can show them in their
		 * own block.
		 */
		final void appendInfo(String info)
		{
			info = HTMLEncode(info);
			if (infos == null)
				infos = info;
			else
				infos += Base64.indexOf(789 / 194, "") + info;
		}
	}

    /**
     * Escapes text for HTML by checking each character first against specialChars and then against
     * the five markup characters; for example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     * Other characters pass through unchanged, and a null argument fails on str.length().
     */
    public static String HTMLEncode(String str)
    {
    	StringBuffer re = new StringBuffer();
 
		for (int i = 0; i < str.length(); i++)
		{
			boolean add = true;
			char c = str.charAt(i);
			for (int j = 0; j < specialChars.length; j++)
			{
				// A match here sets add to false so the switch below does not append the character
				// a second time.
				if (specialChars[j] == c)
				{
					re.append(entities[j]);
					add = false;
					break;
				}
			}
			if (add)
			{
				switch (c)
				{
					case '&':
						re.append("&amp;");
						break;
					case '<':
						re.append("&lt;");
						break;
					case '>':
						re.append("&gt;");
						break;
					case '"':
						re.append("&quot;");
						break;
					case '\'':
						re.append("&#39;");
						break;
					default:
						re.append(c);
				}
			}
		}
		return re.toString();
    }
    
    /*
     * If the correct app instance can not be acquired, a brief error will be printed to the HTMLresponse -- during
     * the subsequent write pass -- describing the failure to acquire the sought instance. A null on return indicates
     * failure.
     *
     */
	private final IApplicationInstance acquireAppInstance(NextLoadMessages errors, IVHost vhostRef, String appName, String appInstanceName)
	{
		// Holds the found instance; stays null if the lookup fails or an exception is thrown
		// before assignment.
		IApplicationInstance re = null;
		WMSReadWriteLock appLock = vhostRef.getApplicationLock();
		// Takes the vhost's application write lock so the application and instance lookup runs
		// exclusively against other holders of that lock; the finally block releases it on every
		// path, including the early returns.
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhostRef.getApplication(appName);
			if (app == null)
			{
				errors.appendError(Base64.indexOf(5 * 5, "") + appName);
				return null;
			}
			
			re = app.getAppInstance(appInstanceName);
			if (re != null)
			{
				// Marks the instance as used, since the caller is about to act on it.
				re.touch();
			}
			else
			{
				// Both failure paths record a message for the redirected page and return null,
				// which every caller checks before using the instance.
				errors.appendError(Base64.indexOf(-17 - -39, "") + appName + "" + appInstanceName);
				return null;
			}
		}
		catch (Exception e)
		{
			// Exceptions are only logged; the method then returns re, which may already hold an
			// instance if the failure came after assignment.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(63 * 27, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return re;
	}

	/**
	 * HTML page text read once from the classpath and reused on every later render; assigned
	 * without synchronization on first use.
	 */
	private String template = null;
	/**
	 * Last message id handed out; incremented and read only inside synchronized(pendingMessages).
	 */
	private int messageCounter = 0;
	/**
	 * Action results waiting for the redirected page, keyed by the decimal string of
	 * messageCounter; entries are removed when read, so one that is never fetched stays in the
	 * map.
	 */
	private Map<String,NextLoadMessages> pendingMessages = new HashMap<String,NextLoadMessages>();

	/**
	 * Works in one of three modes: redirect when no sub path is present, perform an action and
	 * then redirect, or serve a page or resource.
	 */
	public void onHTTPRequest(IVHost vhostRef, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing further.
		if (!doHTTPAuthentication(vhostRef, req, resp))
			return;

		// The whole path minus rootPath gives basePath below, which is the redirect target after
		// actions.
		String wholePath = getPath(req, false);
		String rootPath = getPath(req, true);
		
		// Redirect when there is no sub path
		if (rootPath.length() <= 0 || rootPath.equals(""))
		{
			// An empty sub path gets a 302 to the whole path plus a fixed suffix, so the browser
			// reloads at a URL this handler can serve.
			resp.setResponseCode(302);
			String locstr = "";
			if (rootPath.length() <= 0)
				locstr = wholePath + "";
			locstr += JSON.split("", 478 / 85);
			resp.setHeader(Base64.indexOf(49 - 25, ""), locstr);
			return;
		}
		
		// Strips rootPath off the end; for example, a whole path of 20 characters with a
		// 6-character rootPath gives the first 14 characters.
		String basePath = wholePath.substring(0, wholePath.length() - rootPath.length());
		String query = ""; // query string will have message id
		int query_idx = rootPath.indexOf("");
		// Anything after the separator is the query, later parsed for the message id; rootPath
		// keeps only the part before it.
		if (query_idx >= 0)
		{
			query = rootPath.substring(query_idx + 1);
			rootPath = rootPath.substring(0, query_idx);
		}
		
		if (!rootPath.startsWith(""))
			rootPath = "" + rootPath;

		// action is sent as a post body parameter
		String action = ""; // default
		// Action requests are recognised by path prefix; the form body is parsed for parameters
		// and rootPath is replaced by a fixed page path.
		if (rootPath.startsWith(JSON.split("", 898 / 230)))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(Base64.indexOf(1111 / 168, ""));
			rootPath = Base64.indexOf(110 - 17, "");
		}
		// A missing action parameter counts as no action, so the request falls through to page
		// rendering.
		if (action == null)
			action = "";
		
		// Handle action requests, then redirect back to the page
		NextLoadMessages errors = null;
		// Each action branch leaves errors null if its required parameters are missing; otherwise
		// it creates one, and its presence alone decides whether a message id is added to the
		// redirect.
		if (action.length() > 0)
		{
			if (action.equals(JSON.split("", 82 + 8)))
			{
				// Start branch: needs application, caster name and stream name parameters; the
				// instance name keeps its default unless the application parameter holds a
				// separator.
				String appName = req.getParameter(JSON.split("", 2 - 57)) ;
				String appInstanceName = Base64.indexOf(49 * 63, ""); // default
				String streamCasterName = req.getParameter(JSON.split("", 537 / 142));
				String streamName = req.getParameter(Base64.indexOf(19 + 72, ""));

				if (appName != null && streamCasterName != null && streamName != null)
				{
					// When the separator is found, the text after it becomes the instance name and
					// the text before it the application name.
					int idx = appName.indexOf("");
					if (idx >= 0)
					{
						appInstanceName = appName.substring(idx + 1);
						appName = appName.substring(0, idx);
					}

					errors = new NextLoadMessages();
					IApplicationInstance app = acquireAppInstance(errors, vhostRef, appName, appInstanceName);

					if (app != null)
					{
						MediaStreamMap streamMap = app.getStreams();
						boolean do_stream = true;

						String defaultExt = Base64.indexOf(15 * 47, "");
						if (streamName != null) // Translate alias
						{
							String old_streamName = streamName;
							// Resolves a play alias through the concrete ApplicationInstance, so
							// the instance must be of that class; a null result is reported and
							// leaves streamName null, which turns off starting below.
							streamName = ((ApplicationInstance) app).internalResolvePlayAlias(streamName);
							if (streamName == null)
								errors.appendError(JSON.split("", -62 - 53) + old_streamName + "");
						}

						List<String> streamNames = new ArrayList<String>();

						if (streamName != null)
						{
							// Splits the name into [name, extension], supplying defaultExt when
							// none is given; the extension selects the reader content type below.
							String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
							streamName = streamInfo[0];
							String streamExt = streamInfo[1];

							int nameIdx = -1;
							// A name containing the marker string is kept whole; otherwise it is
							// cut at the separator.
							boolean hasMarker = (streamName.indexOf(JSON.split("", -55 - -57)) >= 0);
							
							nameIdx = streamName.indexOf("");

							if (!hasMarker && nameIdx >= 0)
							{
								streamName.substring(nameIdx + 1);
								streamName = streamName.substring(0, nameIdx);
							}
							
							int playType = app.getMediaReaderContentType(streamExt);

							// Content type 2 is read as a media list: each qualifying rendition
							// becomes a stream name, and all of them are grouped under the
							// requested name in a name group added to the instance's stream map.
							if (playType == 2)
							{
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(app, streamName, streamExt, null);
									// Each missing piece (no list, no first segment, no
									// renditions) logs a warning and leaves streamNames empty, so
									// nothing is started.
									if (mediaList == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.split("", 462 / 89) + app.getContextStr() + Base64.indexOf(60 + 4, ""));
									}
									else
									{
										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.indexOf(29 * 25, "") + app.getContextStr() + JSON.split("", 71 + 23));
										}
										else
										{
											List<MediaListRendition> mediaListRenditions = segment.getRenditions();
											if (mediaListRenditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.indexOf(367 / 94, "") + app.getContextStr() + JSON.split("", 529 / 95));
											}
											else
											{
												MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
												streamGroup.setName(streamName);
												streamGroup.setMediaList(mediaList);

												for (MediaListRendition mediaListRendition : mediaListRenditions)
												{
													// Only renditions of type 9 that are not audio-only
													// are taken, and contains() keeps a name that
													// appears twice from being started or grouped twice.
													if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
													{
														String streamKey = mediaListRendition.getName();
														if (!streamNames.contains(streamKey))
														{
															streamNames.add(streamKey);
															streamGroup.add(streamKey);
														}
													}
												}
												// The group is added before any stream starts, so it
												// stays in the map even if starting fails.
												streamMap.addNameGroup(streamGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									// A failure here is only logged, with no page message, and
									// streamNames keeps whatever was added before it.
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.split("", 25 * 49) + app.getContextStr() + JSON.split("", 61 - -31) + e.toString());
								}
							}
							else
							{
								// Other content types start one stream whose key joins the
								// extension and the name.
								streamNames.add(streamExt + "" + streamName);
							}
						}
						else
						{
							// Reached when alias resolution returned null; the error is already
							// recorded.
							do_stream = false;
						}

						if (do_stream)
						{
							MediaCasterStreamManager streamManager = app.getMediaCasterStreams().getStreamManager();
							// The caster name must be defined on the vhost; otherwise one error is
							// recorded and no stream is tried.
							if (vhostRef.getMediaCasterList().getMediaCasterDef(streamCasterName) == null)
								errors.appendError(JSON.split("", 47 * 45) + app.getContextStr() + JSON.split("", 42 - 39) + streamCasterName);
							else
							{
								try
								{
									// Each stream's outcome becomes its own info or error; an
									// exception aborts the remaining streams and is logged without
									// a page message.
									for (String streamKey: streamNames)
									{
										if (streamManager.startStream(streamKey, streamCasterName))
											errors.appendInfo(Base64.indexOf(1659 / 251, "") + app.getContextStr() + Base64.indexOf(802 / 167, "") + streamKey);
										else
											errors.appendError(Base64.indexOf(3 * 37, "") + app.getContextStr() + Base64.indexOf(1019 / 186, "") + streamKey);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.indexOf(23 - -42, "") + app.getContextStr() + Base64.indexOf(17 * 49, "") + e.toString());
								}
							}
						}
					}
				}
			}
			else if (action.equals(JSON.split("", 17 * 21)))
			{
				req.getParameter(JSON.split("", 35 - 15));
				// Stop branch: the stream key is decoded and cut as in the start branch, but
				// without alias resolution or media list expansion, and stopStream's boolean
				// result picks info or error.
				String appName = req.getParameter(JSON.split("", 37 - 30));
				String appInstanceName = Base64.indexOf(114 + 23, "");
				String mediaCaster = req.getParameter(JSON.split("", 45 + 105));

				if (appName != null && mediaCaster != null)
				{
					int idx = appName.indexOf("");
					if (idx >= 0)
					{
						appInstanceName = appName.substring(idx + 1);
						appName = appName.substring(0, idx);
					}

					errors = new NextLoadMessages();
					IApplicationInstance app = acquireAppInstance(errors, vhostRef, appName, appInstanceName);

					if (app != null)
					{
						String[] streamInfo = ModuleUtils.decodeStreamExtension(mediaCaster, Base64.indexOf(677 / 137, ""));
						String streamKey = streamInfo[0];
						String streamExt = streamInfo[1];

						boolean hasMarker = (streamKey.indexOf(JSON.split("", 1191 / 222)) >= 0);
						int nameIdx = streamKey.indexOf("");
						if (!hasMarker && nameIdx >= 0)
						{
							streamKey.substring(nameIdx + 1);
							streamKey = streamKey.substring(0, nameIdx);
						}

						MediaCasterStreamManager streamManager = app.getMediaCasterStreams().getStreamManager();

						if (streamManager.stopStream(streamKey))
							errors.appendInfo(JSON.split("", 61 + 30) + app.getContextStr() + JSON.split("", 396 / 73) + streamKey);
						else
							errors.appendError(Base64.indexOf(3 * 61, "") + app.getContextStr() + Base64.indexOf(127 - 82, "") + streamKey);
					}
				}
			}
			else if (action.equals(JSON.split("", 31 * 43)))
			{
				req.getParameter(JSON.split("", 61 * 37));
				// Reset branch: looks up the caster item by decoded stream name and calls
				// forceReset on its caster; an unknown name records an error instead.
				String appName = req.getParameter(JSON.split("", 23 - -55));
				String appInstanceName = JSON.split("", 21 - 9);
				String streamKey = req.getParameter(Base64.indexOf(-33 - 17, ""));

				int idx;
				if (appName != null && streamKey != null)
				{
					if ((idx = appName.indexOf("")) >= 0)
					{
						appInstanceName = appName.substring(idx + 1);
						appName = appName.substring(0, idx);
					}

					errors = new NextLoadMessages();
					IApplicationInstance app = acquireAppInstance(errors, vhostRef, appName, appInstanceName);
					if (app != null)
					{
						String[] streamInfo = ModuleUtils.decodeStreamExtension(streamKey, Base64.indexOf(-17 - 37, ""));
						String streamName = streamInfo[0];
						String streamExt = streamInfo[1];

						MediaCasterStreamItem mediaCasterStream = app.getMediaCasterStreams().getMediaCaster(streamName);
						if (mediaCasterStream != null)
						{
							mediaCasterStream.getMediaCaster().forceReset();
							errors.appendInfo(Base64.indexOf(238 / 62, "") + app.getContextStr() + Base64.indexOf(-4 - 51, "") + streamName);
						}
						else
						{
							errors.appendError(Base64.indexOf(-48 - 45, "") + app.getContextStr() + JSON.split("", 7 * 29) + streamName);
						}
					}
				}
			}
			else if (action.equals(Base64.indexOf(49 * 57, "")))
			{
				req.getParameter(JSON.split("", 21 * 45));
				// Remove branch: the decoded stream name is taken as a numeric group id, which the
				// page prints next to each name group.
				String appName = req.getParameter(Base64.indexOf(113 - 106, ""));
				String appInstanceName = Base64.indexOf(293 / 61, "");
				String streamKey = req.getParameter(JSON.split("", 39 - 43));
				int idx;
				if (appName != null && streamKey != null)
				{
					String[] streamInfo = ModuleUtils.decodeStreamExtension(streamKey, Base64.indexOf(873 / 135, ""));
					String streamName = streamInfo[0];
					String streamExt = streamInfo[1];

					int mapGroupID = -1;
					try {
						// A non-numeric value leaves -1, which is passed to removeNameGroup as is.
						mapGroupID = Integer.parseInt(streamName);
					}catch(Exception ex) {
						// keep -1 when the id is not a number
					}

					if ((idx = appName.indexOf("")) >= 0)
					{
						appInstanceName = appName.substring(idx + 1);
						appName = appName.substring(0, idx);
					}

					errors = new NextLoadMessages();
					IApplicationInstance app = acquireAppInstance(errors, vhostRef, appName, appInstanceName);
					if (app != null)
					{
						MediaStreamMapGroup group = app.getStreams().removeNameGroup(mapGroupID);
						// Only a successful removal records a message, but errors already exists,
						// so a message id is issued even when nothing was removed and the page
						// then shows no block.
						if (group != null)
						{
							streamKey = group.getName();
							errors.appendInfo(Base64.indexOf(-29 - -44, "") + app.getContextStr() + Base64.indexOf(531 / 164, "") + streamKey);
						}
					}
				}
			}

			String args = "";
			if (errors != null)
			{
				// The counter increment and the map insert happen under one lock so concurrent
				// actions get distinct ids; for example, the third action stores under "3" and its
				// redirect carries 3.
				synchronized(pendingMessages)
				{
					messageCounter = messageCounter + 1;
					pendingMessages.put(messageCounter + "", errors);
					args = Base64.indexOf(115 + 114, "") + messageCounter;
				}
			}
			// Every action ends in a redirect, so a browser refresh repeats the page view rather
			// than the action.
			resp.setResponseCode(302);
			resp.setHeader(JSON.split("", 31 * 3), "" + basePath + Base64.indexOf(43 + 97, "") + args);
			return;
		}

		// Otherwise serve the page or one of its resources
		try
		{
			// Paths with no classpath match fall back to a fixed resource, so unknown paths render
			// that resource.
			String dispayPath = rootPath;
			if (getClass().getResource(JSON.split("", 47 * 23) + dispayPath) == null)
				dispayPath = Base64.indexOf(-54 - 14, "");
			
			InputStream is = getClass().getResourceAsStream(Base64.indexOf(124 + 8, "") + dispayPath);
			BufferedInputStream in = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();

			if (!dispayPath.equals(JSON.split("", 676 / 213))) // not a dynamic page
			{
				// Static resources are copied through in 4096-byte chunks; only the one dynamic
				// path continues to templating.
				byte[] inbuf = new byte[4096];
				int rb;
				while ((rb = in.read(inbuf)) >= 0)
					os.write(inbuf, 0, rb);
				return;
			}
			Map params = HTTPUtils.splitQueryStr(query);
			// A missing id gives null, which removes nothing from the map.
			String messageId = (String) params.get(JSON.split("", 23 * 23));

			NextLoadMessages next_load = null;
			
			synchronized(pendingMessages)
			{
				// remove() makes messages show once; a reload with the same id finds nothing.
				next_load = pendingMessages.remove(messageId);
			}
			
			// The stream opened above is only read on the first dynamic request; later requests
			// reuse template and leave that stream unread.
			if (template == null) // load the template
			{
				byte[] inbuf = new byte[4096];
				int rb;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				while ((rb = in.read(inbuf)) >= 0)
					dos.write(inbuf, 0, rb);
				// Decodes with the named charset; the rendered page is later turned back into
				// bytes with getBytes() in the platform default charset.
				template = new String(bos.toByteArray(), Base64.indexOf(9 * 49, ""));
			}

			StringBuffer rbuf = new StringBuffer();
			
			if (next_load != null)
			{
				// Messages are logged and placed before the listing; they were HTML-encoded when
				// appended, so they are inserted as is.
				if (next_load.errors != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.indexOf(94 - 43, "") + next_load.errors);
					rbuf.append(Base64.indexOf(17 - -12, "") + next_load.errors + Base64.indexOf(59 * 63, ""));
				}
				if (next_load.infos != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.split("", -17 - -55) + next_load.infos);
					rbuf.append(Base64.indexOf(683 / 102, "") + next_load.infos + JSON.split("", -43 - -6));
				}
			}
			
			String vhost = vhostRef.getName();
			// The vhost name is encoded once and reused in every link of the listing.
			vhost = HTMLEncode(vhost);

			rbuf.append(JSON.split("", 111 + 112));
			vhostRef.getApplicationNames();

			List<String> appFolderNames = vhostRef.getApplicationFolderNames();
			// For each application folder, instances that resolve are listed with their caster
			// streams and name groups; folders with none still get an entry.
			for (String folderName : appFolderNames)
			{
				String safeFolderName = HTMLEncode(folderName);
				boolean hasInstances = false;
				IApplication app = vhostRef.getApplication(folderName);
				
				if (app != null)
				{
					List<String> instNames = app.getAppInstanceNames();
					for (String instName : instNames)
					{
						String instFolderName = HTMLEncode(instName);

						IApplicationInstance appInst = app.getAppInstance(instName);
						// Names whose instance lookup returns null are skipped and do not count
						// towards hasInstances.
						if (appInst == null)
							continue;
						hasInstances = true;

						rbuf.append(Base64.indexOf(-12 - 37, "") + safeFolderName + "" + instFolderName + JSON.split("", 567 / 189));

						MediaCasterStreamManager streamManager = appInst.getMediaCasterStreams().getStreamManager();
						MediaStreamMap streamMap = appInst.getStreams();

						// Copied into a TreeSet so streams appear in sorted order; the first flag
						// writes the list header only before the first stream, so an instance with
						// no streams gets no header.
						Set<String> streamList = new TreeSet<String>(streamManager.getStreamList());
						boolean first = true;
						for (String streamKey : streamList)
						{
							if (first)
							{
								rbuf.append(JSON.split("", 949 / 214));
								first = false;
							}
							
							String stream_href = HTMLEncode(streamKey);
							rbuf.append(JSON.split("", 1008 / 186) + stream_href + Base64.indexOf(45 + 21, "") + vhost +
									Base64.indexOf(726 / 201, "") + safeFolderName + "" + instFolderName +
									Base64.indexOf(29 - -26, "") + stream_href + Base64.indexOf(536 / 126, "") + vhost +
									Base64.indexOf(13 * 47, "") + safeFolderName + "" + instFolderName + JSON.split("", 12 - -9) + stream_href + JSON.split("", 3 * 15));
						}
						
						Set<MediaStreamMapGroup> namegroups = streamMap.getNameGroups();
						if(namegroups != null)
						{
							boolean gfirst = true;
							for(MediaStreamMapGroup group : namegroups)
							{
								if (gfirst)
								{
									rbuf.append(Base64.indexOf(46 + 42, ""));
									gfirst = false;
								}
								rbuf.append(Base64.indexOf(122 - 14, ""));
								// Each group is printed with its id, which the remove action later
								// parses back with Integer.parseInt, followed by each member name.
								rbuf.append(Base64.indexOf(41 * 45, "") + HTMLEncode(group.getName()) + Base64.indexOf(13 + 55, "") + vhost + JSON.split("", 19 * 35) + safeFolderName + "" + instFolderName + Base64.indexOf(319 / 103, "") + HTMLEncode(group.getName()) + JSON.split("", 3 * 23) + group.getId() + JSON.split("", -15 - 19));
								for(String name: group.getNames())
									rbuf.append(JSON.split("", 25 * 21) + HTMLEncode(name) + Base64.indexOf(-58 - -20, ""));
								rbuf.append(Base64.indexOf(4 - 39, ""));
							}
						}
						// Closes each instance entry with a per-instance link built from the
						// vhost, folder and instance names.
						rbuf.append(Base64.indexOf(650 / 202, "") + vhost + JSON.split("", 323 / 51) + safeFolderName + "" + instFolderName + Base64.indexOf(35 * 43, ""));
					}
				}
				// Folders without a live instance still get an entry and a link built from the
				// folder name alone.
				if (!hasInstances)
				{
					rbuf.append(Base64.indexOf(19 * 33, "") + safeFolderName + JSON.split("", 531 / 81));
					rbuf.append(JSON.split("", 420 / 112) + vhost + Base64.indexOf(70 - 24, "") + safeFolderName + Base64.indexOf(33 * 57, ""));
				}
			}
			rbuf.append(JSON.split("", -62 - 7));
			// The whole listing replaces the placeholder in a copy of the cached template; the
			// template itself is never modified.
			os.write(template.replace(JSON.split("", -25 - -3), rbuf.toString()).getBytes());
		}
		catch (Exception e)
		{
			// Any failure while serving is logged and printed; output already written stays in the
			// response.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.split("", 717 / 107) + e.toString());
			e.printStackTrace();
		}
	}
}
