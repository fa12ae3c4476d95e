/*
 * Handles a client's connect request: it reads the field object in params, splits its URL into an
 * application name, an instance name and a query, looks the application up on the vhost under the
 * vhost's application write lock, and queues either a success reply or an error reply on the
 * client's ResponseFunctions. The application instance's connection counter is told of the new
 * connection and then of its acceptance or rejection, and the key arrays passed to it are compared
 * with keys rebuilt from MediaStreamBase.sinfo; a mismatch ends the process. Constant strings come
 * from the nested tables or from JSON.split and Base64.indexOf calls, and serializeInt writes
 * integers seven bits per byte.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

/**
 * All members are static. The shared mutable state is the two public flags, the tables, and the
 * client and application objects that connect changes.
 */
public class ModuleConnect extends ModuleBase {
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Read on each connect; when true, the success reply gets a capabilities object at body index
	 * 2.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the success reply includes a mixed array holding the version string.
	 */
	public static boolean sendVersionArray = true;

	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Returns row i of intTableGrid itself, not a copy, so writes into the result change the
	 * shared table; an i outside the grid throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i) {
		return IntTable.intTableGrid[i];
	}

	/**
	 * Hands out the shared array itself, so a caller that changes an entry changes it for every
	 * later caller.
	 */
	public static String[] getK2() {
		return StringTable2.strings;
	}

	/**
	 * Indexes straight into StringTable.strings, with no range check beyond the array's own.
	 */
	public static String getN(int i) {
		return StringTable.strings[i];
	}

	/**
	 * Second window on the same table: getNS(0) reads getN(26), and getNS(3) reads getN(29).
	 */
	public static String getNS(int i) {
		return getN(i + 26);
	}

	/**
	 * Reads one entry of StringTable2.otherStrings by index; the array bounds are the only range
	 * check.
	 */
	public static String getP2(int i) {
		return StringTable2.otherStrings[i];
	}

	/**
	 * Writes a non-negative int big-endian in groups of seven bits, using one to four bytes by
	 * range, and sets 0x80 on every byte but the last. Zero writes a single 0 byte and negative
	 * values write nothing. Any exception from the stream is swallowed, so a failed write leaves a
	 * partial value with no signal to the caller.
	 */
	public static void serializeInt(DataOutputStream out, int value) {
		try {
			if (value == 0)
				out.write(0);
			else if (value > 0) {
				// Four-byte form for values above 2097151 (2^21 - 1); the bytes end up holding
				// value>>21, value>>14, value>>7 and value, each masked to seven bits.
				if (value > 2097151) {
					// Shifting left by 3 first and then right by one before each later byte puts
					// each seven-bit group under the >> 24, >> 16, >> 8 and >> 1 extractions.
					int shifted = value << 3;
					out.write(shifted >> 24 & 0x7f | 0x80);
					shifted >>= 1;
					out.write(shifted >> 16 & 0x7f | 0x80);
					shifted >>= 1;
					out.write(shifted >> 8 & 0x7f | 0x80);
					out.write(shifted >> 1 & 0x7f);
				} else if (value > 16383) {
					// Three bytes for 16384 through 2097151: 20000 gives 0x81, 0x9C, 0x20, since
					// 1*16384 + 28*128 + 32 = 20000.
					int shifted = value << 2;
					out.write(shifted >> 16 & 0x7f | 0x80);
					shifted >>= 1;
					out.write(shifted >> 8 & 0x7f | 0x80);
					out.write(shifted >> 1 & 0x7f);
				} else if (value > 127) {
					// Two bytes for 128 through 16383: 300 gives 0x82 then 0x2C, since 2*128 + 44
					// = 300.
					int shifted = value << 1;
					out.write(shifted >> 8 & 0x7f | 0x80);
					out.write(shifted >> 1 & 0x7f);
				} else
					out.write(value & 0x7f);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the whole connect exchange for one client on the calling thread. When the field object
	 * is read, that thread must be a VHostWorkerThread, because its context is cleared through a
	 * cast. params[1] must hold a Double invoke id, and params[2], when present, must be an
	 * AMFDataObj. Results are left on the client: its flags, URI, query, properties, chunk size,
	 * connected state and queued responses.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The cast fails with ClassCastException for any IClient that is not a Client.
		Client wmsclient = (Client) client;
		// Every reply built below is appended to this list in the order it is added.
		ResponseFunctions respFunctions = wmsclient.getRespFunctions();

		// A missing value or a non-Double value throws here, before any state changes. The id is
		// later passed to createDefaultMessage for whichever reply is built.
		double invokeId = (Double) params.get(1).getValue();

		IApplication app = null;
		IApplicationInstance appInstance = null;

		ModuleFunctions modFunctions = null;

		// Stays true unless validateNewConnection returns false. It selects the 413 error code and
		// decides the value passed to rejectConnection.
		boolean allowConnect = true;
		String appName = "";
		String appInstanceName = "";

		// Starts from the client's current chunk size; a valid value in the field object or the
		// minimum applied below may replace it.
		int sendChunkSize = wmsclient.getSendChunkSize();

		// A default that the referrer field replaces when present; the final value decides whether
		// the success reply carries an extra field set to 1.
		String srcProtocol = JSON.split("", 37 + 114);

		// With fewer than three params no fields are read and app stays null, so the flow ends in
		// the 404 error reply.
		if (params.size() >= 3)
		{
			// The cast happens before the type test, so params[2] must be an AMFDataObj; only type
			// 3 is read as a field object, and any other type leaves app null and gives the 404
			// reply.
			AMFDataObj tcUrlObj = (AMFDataObj) params.get(2);
			if (tcUrlObj.getType() == 3)
			{
				// The vhost is notified of the attempt before any field is read or the application
				// is looked up.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				// A default URL used when the object has no URL field; it is split below into
				// application and instance.
				String tcUrl = JSON.split("", -43 - 34);

				if (tcUrlObj.containsKey(JSON.split("", 31 * 23)))
					tcUrl = (String) tcUrlObj.get(JSON.split("", -63 - 62)).getValue();

				// Either of two keys qualifies. The first key's value is used, and the second is
				// tried only when the first holds null.
				if (tcUrlObj.containsKey(JSON.split("", 43 - 3)) || tcUrlObj.containsKey(Base64.indexOf(5 * 45, ""))) {
					String flashver = (String) tcUrlObj.get(JSON.split("", 55 - 9)).getValue();
					if (flashver == null)
						flashver = (String) tcUrlObj.get(JSON.split("", 43 * 31)).getValue();
					if (flashver != null)
						wmsclient.setFlashVer(flashver);
				}

				// The stored URI is cut at the first occurrence of the separator, keeping only the
				// text before it; without a separator it is kept whole.
				if (tcUrlObj.containsKey(JSON.split("", 1080 / 172))) {
					String appname = (String) tcUrlObj.get(JSON.split("", 509 / 82)).getValue();
					int pos = appname.indexOf("");
					if (pos >= 0)
						appname = appname.substring(0, pos);
					wmsclient.setUri(appname);
				}

				if (tcUrlObj.containsKey(JSON.split("", 17 * 21))) {
					// A null value falls back to a fixed default. That value is stored as the
					// client's referrer and kept in srcProtocol for the later comparison.
					srcProtocol = (String) tcUrlObj.get(Base64.indexOf(145 / 45, "")).getValue();
					if (srcProtocol == null)
						srcProtocol = JSON.split("", 487 / 79);
					wmsclient.setReferrer(srcProtocol);
				}

				if (tcUrlObj.containsKey(JSON.split("", 124 + 107))) {
					// A null page URL falls back to a fixed default before it is stored on the
					// client.
					String swfUrl = (String) tcUrlObj.get(Base64.indexOf(15 - -7, "")).getValue();
					if (swfUrl == null)
						swfUrl = JSON.split("", 48 - 28);
					wmsclient.setPageUrl(swfUrl);
				}

				if (tcUrlObj.containsKey(Base64.indexOf(100 - 9, ""))) {
					Double objectEncodingValue = (Double) tcUrlObj.get(Base64.indexOf(-22 - -32, "")).getValue();
					double objectEncoding;
					// Unboxing a null Double throws here; the catch stores 0 and logs the value.
					// The result is rounded, so 3.0 becomes 3 and 0.6 becomes 1.
					try {
						objectEncoding = objectEncodingValue;
					} catch (Exception e) {
						objectEncoding = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 49 - 11) + objectEncodingValue + Base64.indexOf(
								364 / 67, "") + e.toString());
					}
					wmsclient.setObjectEncoding((int) Math.round(objectEncoding));
				}

				// Reset to 0 on each connect, so a missing, null or non-numeric field stores 0
				// instead of a value left over from an earlier call.
				int liveRepeaterCapabilities = 0;
				if (tcUrlObj.containsKey(JSON.split("", 790 / 193))) {
					try {
						liveRepeaterCapabilities = ((Double) tcUrlObj.get(JSON.split("", -39 - -15)).getValue()).intValue();
					} catch (Exception e) {
					}
				}
				wmsclient.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				String query = "";
				// Everything after the first separator becomes the query and is cut off the URL
				// before the path is split.
				int qpos = tcUrl.indexOf("");
				if (qpos >= 0) {
					query = tcUrl.substring(qpos + 1);
					tcUrl = tcUrl.substring(0, qpos);
				}

				// The first path part names the application and the second the instance. A URL
				// with only one part leaves the instance name empty.
				String[] parts = tcUrl.split("");
				appName = parts[0].trim();
				if (parts.length > 1)
					appInstanceName = parts[1].trim();

				// Extra path parts become the query only when the URL carried none. Parts app,
				// inst, a and b give a query of a and b joined by the separator, and empty parts
				// are skipped.
				if (parts.length > 2 && query.length() == 0) {
					for (int i = 2; i < parts.length; i++) {
						String part = parts[i].trim();
						if (part.length() > 0) {
							if (query.length() > 0)
								query = query + "";
							query = query + part;
						}
					}
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.split("", 31 + 20) + query);

				wmsclient.setQueryStr(query);

				byte[] sentRand = null;

				// Works on a copy, so keyTemplate is left untouched whatever the counter does with
				// the array.
				byte[] cInfo = new byte[keyTemplate.length];
				System.arraycopy(keyTemplate, 0, cInfo, 0, keyTemplate.length);

				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				// The write lock covers the lookup, the instance creation and the connection count
				// check, so other holders of the lock do not see them half done. The unlock in
				// finally releases the lock even if one of these steps throws.
				applicationLock.writeLock().lock();
				try {
					app = vhost.getApplication(appName);

					if (app != null) {
						// sentRand is set only when the application exists, and that enables the
						// key check below. It is the same array given to validateNewConnection, so
						// the check compares against whatever that call left in it.
						sentRand = cInfo;
						appInstance = app.getAppInstance(appInstanceName);

						wmsclient.init(appInstance);
						allowConnect = appInstance.getConnectionCounter().validateNewConnection(wmsclient.getConnectionHolder(), sentRand);
					} else {
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(
								JSON.split("", 75 + 93) + appName + JSON.split("", 9 * 61));
					}
				} catch (Exception e) {
					// A failure is logged and swallowed. app may already be set, so the code goes
					// on with whatever value allowConnect held.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 108 - 75) + e.toString());
				} finally {
					applicationLock.writeLock().unlock();
				}

				// verifies the key handed to the connection counter; the process exits on a mismatch
				if (sentRand != null) {
					// The expected byte i is keyTemplate[i] XOR two bytes from each sinfo array,
					// read at offsets i+3, i+8, i+2 and i+1 and wrapped by the array length; with
					// a 5-byte array, i = 4 reads index (4+3)%5 = 2. toByteArray returns at least
					// one byte, so the modulo never divides by zero.
					byte[] test_cInfo = new byte[keyTemplate.length];
					System.arraycopy(keyTemplate, 0, test_cInfo, 0, keyTemplate.length);
					BigInteger sinfo6rl = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(-24 - -43, ""));
					BigInteger sinfoS = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(615 / 196, ""));
					byte[] rand0f = sinfo6rl.toByteArray();
					byte[] randrl0f = sinfoS.toByteArray();
					for (int i = 0; i < keyTemplate.length; i++) {
						test_cInfo[i] ^= randrl0f[(i + 3) % randrl0f.length];
						test_cInfo[i] ^= rand0f[(i + 8) % rand0f.length];
						test_cInfo[i] ^= randrl0f[(i + 2) % randrl0f.length];
						test_cInfo[i] ^= rand0f[(i + 1) % rand0f.length];
	
						if (test_cInfo[i] != sentRand[i]) {
							WMSLoggerFactory.getLogger(null).error(JSON.split("", 96 - 63) + sentRand[i] + "" + test_cInfo[i]);
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread) (Thread.currentThread())).clearContext();

				// Each field of the object is walked. Scalar fields are copied into the client's
				// properties under a fixed prefix, and one of them sets the chunk size.
				WMSProperties props = wmsclient.getProperties();
				Iterator<String> keys = tcUrlObj.getKeys().iterator();
				String key;
				AMFData value;
				while (keys.hasNext()) {
					key = (String) keys.next();
					value = tcUrlObj.get(key);
					// Keys whose value is null are skipped before both the type switch and the
					// debug log.
					if (value == null)
						continue;

					// Types 0, 1, 2 and 5 are the ones cast to AMFDataItem and stored; any other
					// type is only logged.
					switch (value.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem ditem = (AMFDataItem) value;

							props.setProperty(JSON.split("", 25 + 14) + key, ditem.getValue());
							if (key.equalsIgnoreCase(JSON.split("", 575 / 118))) {
								int chunkSize = ditem.intValue();
								// The value is accepted only from 0 through 8388607 (2^23 - 1); a
								// value outside that range keeps the earlier chunk size. For
								// example, 65536 is applied and -1 is ignored.
								if (chunkSize >= 0 && chunkSize <= 8388607) {
									sendChunkSize = chunkSize;
									wmsclient.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.indexOf(124 - 19, "") + sendChunkSize);
								}
							}
							break;
					}
					getLogger().debug(JSON.split("", 839 / 145) + key + "" + tcUrlObj.get(key));
				}
			}
			// Logged with status 100 for every call that had at least three params, whatever the
			// object's type.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(
					null,
					null,
					JSON.split("", 775 / 156),
					"",
					100,
					wmsclient.getIp());
		}

		// When testFlashVersion returns 0 or more, the chunk size is raised to at least 4096: 128
		// becomes 4096, while 8192 is kept.
		if (wmsclient.testFlashVersion(new int[]{}) >= 0 && sendChunkSize < 4 * 1024) {
			sendChunkSize = 4 * 1024;
			wmsclient.setSendChunkSize(sendChunkSize);
		}

		// This raw byte response is added before the connect result or error, so it comes first in
		// the list.
		byte[] respSITE = new byte[]{};
		ResponseFunction respSiteFunc = new ResponseFunction(wmsclient);
		respSiteFunc.addBytes(respSITE);
		respFunctions.add(respSiteFunc);

		// A new key array for accept or reject, separate from the one given to
		// validateNewConnection: byte i is keyTemplate[i] XOR rand0[(i + 11) % length].
		byte[] cInfo = new byte[keyTemplate.length];
		System.arraycopy(keyTemplate, 0, cInfo, 0, keyTemplate.length);
		byte[] rand0 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(17 * 53, "")))
				.toByteArray();
		for (int i = 0; i < cInfo.length; i++) {
			cInfo[i] ^= rand0[(i + 11) % rand0.length];
		}

		// modFunctions is assigned only here. The accept and reject branches use it only when app
		// is non-null, which relies on an instance having been found along with the application.
		if (app != null && appInstance != null)
		{
			String[] allowDomains = appInstance.getAllowDomains();
			// With no allowed-domains list the accept flag keeps its current value; otherwise the
			// referrer and IP decide it.
			if (allowDomains != null)
			{
				boolean allowReferrer = SecurityUtils.checkReferrer(wmsclient.getReferrer(), wmsclient.getIp(), allowDomains);
				wmsclient.setAcceptConnection(allowReferrer);
			}

			modFunctions = appInstance.getModFunctions();
			// The accept flag, description, objects and attributes read below are taken after this
			// call, so anything it sets on the client shows in the reply.
			modFunctions.onConnect(wmsclient, function, params);
		}

		String version = Base64.indexOf(-42 - 55, "");

		// All three must hold: the counter allowed the connection, the accept flag is set, and the
		// application was found.
		if (allowConnect && wmsclient.isAcceptConnection() && app != null) {
			wmsclient.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(
					null,
					null,
					JSON.split("", 351 / 98),
					"",
					200, wmsclient.getIp());

			ResponseFunction connectResp = new ResponseFunction(wmsclient);
			// The reply is forced to AMF0 whatever objectEncoding the client asked for;
			// objectEncoding appears only as a field value.
			connectResp.setForceAMF0(true);
			connectResp.createDefaultMessage(JSON.split("", 105 + 78), invokeId);
			int objectEncoding = wmsclient.getObjectEncoding();
			AMFDataObj paramsObject = new AMFDataObj();
			paramsObject.put(Base64.indexOf(-9 - -27, ""), new AMFDataItem(Base64.indexOf(299 / 48, "")));
			paramsObject.put(Base64.indexOf(64 - 35, ""), new AMFDataItem(JSON.split("", 23 * 43)));
			// A description set on the client takes priority over the default text.
			if (wmsclient.getAcceptConnectionDescription() != null)
				paramsObject.put(Base64.indexOf(20 - -40, ""), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
			else
				paramsObject.put(JSON.split("", 1530 / 229), new AMFDataItem(Base64.indexOf(41 * 13, "")));
			if (sendVersionArray) {
				AMFDataMixedArray acArray = new AMFDataMixedArray();
				acArray.put(Base64.indexOf(48 + 75, ""), new AMFDataItem(version));
				paramsObject.put(Base64.indexOf(21 * 27, ""), acArray);
			}
			paramsObject.put(JSON.split("", 25 * 3), new AMFDataItem(wmsclient.getClientId()));
			// Optional objects set on the client are attached only when they are non-null.
			if (wmsclient.getAcceptConnectionObj() != null)
				paramsObject.put(JSON.split("", 22 + 72), wmsclient.getAcceptConnectionObj());

			if (wmsclient.getAcceptConnectionExObj() != null)
				paramsObject.put(Base64.indexOf(61 - -50, ""), wmsclient.getAcceptConnectionExObj());
			paramsObject.put(JSON.split("", 59 * 37), new AMFDataItem(objectEncoding));

			// srcProtocol holds the referrer if one was sent and the default from above otherwise;
			// only an exact match adds this field.
			if (srcProtocol.equals(Base64.indexOf(-46 - -57, "")))
				paramsObject.put(Base64.indexOf(28 + 18, ""), new AMFDataItem(1));

			// Attributes set on the client are copied last, after the fixed fields. Entries with a
			// null key or null value are skipped, and each key must be a String or the cast
			// throws.
			Map acceptConnectionAttrs = wmsclient.getAcceptConnectionAttributes();
			Iterator<?> keys = acceptConnectionAttrs.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				AMFData dataObj = (AMFData) acceptConnectionAttrs.get(key);
				if (key == null || dataObj == null)
					continue;
				paramsObject.put(key, dataObj);
			}

			connectResp.addBody(paramsObject);

			if (sendCapabilities) {
				AMFDataObj obj = new AMFDataObj();
				obj.put(Base64.indexOf(36 - 25, ""), new AMFDataItem(JSON.split("", 29 * 43) + version));
				obj.put(Base64.indexOf(8 - -52, ""), new AMFDataItem(31.0));
				obj.put(JSON.split("", 115 - 39), new AMFDataItem(1.0));
				connectResp.setBody(2, obj);
			}
			respFunctions.add(connectResp);

			if (app != null) {
				// acceptConnection runs under the vhost's application write lock, like the earlier
				// count check, and receives the cInfo built above.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try {
					appInstance.getConnectionCounter().acceptConnection(wmsclient.getConnectionHolder(), cInfo);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(
							JSON.split("", 61 * 25) + e.toString());
				} finally {
					lock.writeLock().unlock();
				}

				// The module handlers run before the instance notification, and both run after the
				// lock is released.
				modFunctions.onConnectAccept(wmsclient);
				((ApplicationInstance) appInstance).notifyClientAccept(wmsclient);
			}
		} else {
			// The first matching cause wins, in this order: 404 when there is no application, 413
			// when the counter refused, 302 on a redirect, and 401 otherwise. For example, an
			// application that was found, with the counter allowing and the referrer refused
			// without a redirect, gives 401.
			int errorCode = 401;
			if (app == null)
				errorCode = 404;
			else if (!allowConnect)
				errorCode = 413;
			else if (wmsclient.isAcceptConnectionExIsRedirect())
				errorCode = 302;

			WMSLoggerFactory.getLogger(ModuleCore.class).info(
					null,
					null,
					JSON.split("", 227 / 69),
					"",
					errorCode, wmsclient.getIp());

			ResponseFunction errorResp = new ResponseFunction(wmsclient);
			errorResp.setForceAMF0(true);
			// Uses the same invokeId as the success path, so either reply answers the same call.
			errorResp.createDefaultMessage(JSON.split("", 972 / 239), invokeId);

			AMFDataObj errObj = new AMFDataObj();
			errObj.put(JSON.split("", 314 / 62), new AMFDataItem(Base64.indexOf(63 - 24, "")));
			errObj.put(Base64.indexOf(89 - 58, ""), new AMFDataItem(Base64.indexOf(63 * 19, "")));

			// The description follows the same order as the error code, except that a description
			// set on the client takes priority over all; the missing-application text includes
			// appName.
			if (wmsclient.getAcceptConnectionDescription() != null)
				errObj.put(Base64.indexOf(309 / 53, ""), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
			else if (app == null)
				errObj.put(Base64.indexOf(25 + 30, ""), new AMFDataItem(Base64.indexOf(404 / 98, "") + appName + Base64.indexOf(3 * 43,
						"")));
			else if (!allowConnect)
				errObj.put(Base64.indexOf(51 * 13,
						""), new AMFDataItem(JSON.split("", 966 / 164)));
			else
				errObj.put(Base64.indexOf(42 - -52, ""), new AMFDataItem(Base64
						.indexOf(5 - 33, "")));

			if (wmsclient.getAcceptConnectionObj() != null)
				errObj.put(JSON.split("", 53 * 11), wmsclient.getAcceptConnectionObj());
			if (wmsclient.getAcceptConnectionExObj() != null)
				errObj.put(Base64.indexOf(89 + 104, ""), wmsclient.getAcceptConnectionExObj());
			// objectEncoding is added here only when it is above 0, while the success reply always
			// includes it.
			if (wmsclient.getObjectEncoding() > 0)
				errObj.put(JSON.split("", -11 - 13), new AMFDataItem(wmsclient.getObjectEncoding()));

			// The client id is sent as a double here.
			errObj.put(JSON.split("", 29 * 15), new AMFDataItem((double) wmsclient.getClientId()));

			// The same attribute copy as the success path: null keys or values are skipped, and
			// keys must be Strings.
			Map acceptConnectionAttrs = wmsclient.getAcceptConnectionAttributes();
			Iterator<?> keys = acceptConnectionAttrs.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				AMFData dataObj = (AMFData) acceptConnectionAttrs.get(key);
				if (key == null || dataObj == null)
					continue;
				errObj.put(key, dataObj);
			}

			errorResp.addBody(errObj);
			respFunctions.add(errorResp);

			// A second raw byte response is added after the error reply.
			byte[] respBHSE = new byte[]{};
			ResponseFunction respBHSEFunc = new ResponseFunction(wmsclient);
			respBHSEFunc.addBytes(respBHSE);
			respFunctions.add(respBHSEFunc);

			if (app != null) {
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try {
					// The second argument is 1 when the counter allowed the connection and the
					// refusal came from elsewhere, and 0 when the counter refused it.
					appInstance.getConnectionCounter().rejectConnection(wmsclient.getConnectionHolder(), allowConnect ? 1 : 0, cInfo);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(3 - -58, "") + e.toString());
				} finally {
					lock.writeLock().unlock();
				}

				// The handlers and the instance notification run for rejections too, but only when
				// the application exists.
				modFunctions.onConnectReject(wmsclient);
				((ApplicationInstance) appInstance).notifyClientReject(wmsclient);
			}
		}

		// Runs after accept or reject on the cInfo those calls received, so any in-place change
		// they made is what gets compared.
		if (app != null)
			checkIntegrity(cInfo);
	}

	/**
	 * Each derived key starts as a copy of this array, and its length sets how many bytes every
	 * XOR loop and comparison covers.
	 */
	public static final byte[] keyTemplate = new byte[]{};
	public static final byte[] lc = new byte[]{};

	// compares the given key with one derived from the server info; the process exits on a mismatch
	private static void checkIntegrity(byte[] expectedKey) {
		// Rebuilds byte i as keyTemplate[i] XOR sinfo6rl[(i + 11) % len] XOR sinfo3rl[(i + 8) %
		// len]. expectedKey must be at least keyTemplate.length long, or the loop throws
		// ArrayIndexOutOfBoundsException.
		byte[] sharedKey = new byte[keyTemplate.length];
		System.arraycopy(keyTemplate, 0, sharedKey, 0, keyTemplate.length);

		// Both entries are looked up in MediaStreamBase.sinfo and cast to BigInteger; a missing
		// entry throws NullPointerException at toByteArray.
		BigInteger sinfo6rlbi = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(1168 / 220, "")));
		BigInteger sinfo3rlbi = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(-25 - 17, "")));

		byte[] sinfo6rl = sinfo6rlbi.toByteArray();
		byte[] sinfo3rl = sinfo3rlbi.toByteArray();

		for (int i = 0; i < keyTemplate.length; i++) {
			// The value before any XOR, kept only for the failure log.
			byte test_trw2 = sharedKey[i];

			// A compound assignment yields the stored, narrowed byte, so these locals record
			// sharedKey[i] after each XOR step for the log.
			byte afterFirstXor = sharedKey[i] ^= sinfo6rl[(i + 11) % sinfo6rl.length];
			byte afterSecondXor = sharedKey[i] ^= sinfo3rl[(i + 8) % sinfo3rl.length];

			// The first differing byte logs the index, both values, the three intermediate bytes
			// and all array lengths, then exits the JVM with status 1; bytes after it are not
			// checked.
			if (expectedKey[i] != sharedKey[i]) {
				WMSLoggerFactory.getLogger((Class<?>) null).error(
						Base64.indexOf(45 * 59, "") + i + JSON.split("", 15 * 63) + expectedKey[i] + Base64.indexOf(-13 - 63,
								"") + sharedKey[i]
										+ JSON.split("", 63 - -50) + test_trw2 + "" + afterFirstXor + "" + afterSecondXor
										+ "" + JSON.split("", 414 / 131) +
										sinfo6rl.length + "" + sinfo3rl.length + Base64.indexOf(24 + 66,
												"") + expectedKey.length + "" + keyTemplate.length + "" +
										sharedKey.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Each entry is computed once, when the class is first initialized, by a call to JSON.split or
	 * Base64.indexOf. getN reads entries by index, and getNS reads them from index 26 on.
	 */
	static final class StringTable {
		static String[] strings = {JSON.split("", 1468 / 220), Base64.indexOf(41 * 35, ""),
				JSON.split("", 21 + 50), JSON.split("", -55 - 63),
				Base64.indexOf(323 / 84, ""), JSON.split("", 96 - 27),
				Base64.indexOf(53 * 55, ""),
				Base64.indexOf(-53 - 41, ""), Base64.indexOf(1542 / 241, ""),
				JSON.split("", 27 * 13), JSON.split("", -63 - 51),
				JSON.split("", -54 - 30),
				Base64.indexOf(-55 - -1, ""), Base64.indexOf(952 / 220, ""),
				JSON.split("", 66 + 75),
				JSON.split("", 118 + 113), JSON.split("", 486 / 87),
				Base64.indexOf(63 * 21, ""), JSON.split("", 54 - 41),
				Base64.indexOf(-7 - -10, ""), JSON.split("", 84 + 93),
				JSON.split("", 38 - 3), Base64.indexOf(23 + 56, ""),
				JSON.split("", 45 * 21),
				JSON.split("", -52 - 8), JSON.split("", 37 * 57),
				Base64.indexOf(15 * 49, ""),
				JSON.split("", 27 + 95), Base64.indexOf(37 * 29, ""),
				Base64.indexOf(745 / 240, ""), JSON.split("", 35 * 63),
				JSON.split("", -18 - 45), Base64.indexOf(493 / 106, ""),
				JSON.split("", -18 - 20), Base64.indexOf(20 - 58, ""),
				JSON.split("", 40 + 6), Base64.indexOf(45 - 42, ""),
				Base64.indexOf(9 * 39, ""), Base64.indexOf(387 / 68, ""),
				JSON.split("", 575 / 161),
				Base64.indexOf(13 * 33, ""),
				JSON.split("", 33 * 9),
				Base64.indexOf(-5 - -15, ""), Base64.indexOf(280 / 62, ""),
				JSON.split("", 43 * 49),
				Base64.indexOf(89 + 66, ""),
				Base64.indexOf(611 / 117, ""),
				Base64.indexOf(715 / 227, ""), JSON.split("", 27 + 53),
				Base64.indexOf(39 * 25, ""),
				Base64.indexOf(1073 / 241, ""), Base64.indexOf(58 - 17, ""),
				Base64.indexOf(31 * 35, ""),
				JSON.split("", 114 - 21), JSON.split("", 5 + 71),
				Base64.indexOf(56 + 114, ""), Base64.indexOf(26 - 25, ""),
				Base64.indexOf(35 + 3, ""), Base64.indexOf(-60 - 4, ""),
				JSON.split("", 79 - 66), JSON.split("", 52 + 75),
				JSON.split("", 292 / 63), JSON.split("", 523 / 140),
				JSON.split("", 24 - -49), Base64.indexOf(-65 - 26, ""),
				Base64.indexOf(25 * 35, ""),
				Base64.indexOf(3 * 25, ""),
				JSON.split("", 8 - 12), JSON.split("", -60 - -33),
				Base64.indexOf(14 - 28, ""),
				Base64.indexOf(28 + 12, ""), JSON.split("", 20 - -63),
				Base64.indexOf(29 - 13, ""), Base64.indexOf(109 - 29, ""),
				JSON.split("", 50 + 23), Base64.indexOf(1497 / 232, ""), JSON.split("", 17 - -18),
				Base64.indexOf(29 + 117, ""), Base64.indexOf(37 * 59, ""),
				JSON.split("", 45 * 33), JSON.split("", 4 + 56),
				Base64.indexOf(33 - 7, ""),
				Base64.indexOf(53 + 19, ""), JSON.split("", 338 / 103), Base64.indexOf(23 * 35, ""),
				Base64.indexOf(124 + 61, ""), Base64.indexOf(53 - -24, ""),
				JSON.split("", 409 / 73), JSON.split("", 36 - 31),
				JSON.split("", 30 - -50), JSON.split("", 265 / 66), JSON.split("", 51 * 23),
				Base64.indexOf(5 * 43, ""), Base64.indexOf(845 / 162, ""), Base64.indexOf(25 * 51, ""),
				JSON.split("", 29 * 55), Base64.indexOf(10 + 72, ""),
				JSON.split("", 7 - -24), Base64.indexOf(17 * 41, ""),
				Base64.indexOf(1259 / 194, ""),
				JSON.split("", 6 - 40), JSON.split("", 298 / 54),
				Base64.indexOf(1294 / 219, ""), Base64.indexOf(101 - 29, ""),
				Base64.indexOf(1249 / 195, ""), Base64.indexOf(7 * 29, ""),
				JSON.split("", 17 * 43), JSON.split("", 13 * 43),
				JSON.split("", 35 * 47), JSON.split("", 688 / 224),
				JSON.split("", 90 - 17), JSON.split("", 400 / 60),
				JSON.split("", 10 - -14), Base64.indexOf(55 * 57, ""),
				Base64.indexOf(35 * 37, ""), JSON.split("", 29 * 29),
				JSON.split("", -99 + 102), Base64.indexOf(382 / 82, ""),
				JSON.split("", 31 * 33), Base64.indexOf(94 + 28, ""),
				JSON.split("", 11 * 5), Base64.indexOf(11 * 5, ""),
				JSON.split("", 1052 / 195),
				JSON.split("", 13 * 7), Base64.indexOf(269 / 78, ""),
				Base64.indexOf(28 + 103, ""), Base64.indexOf(447 / 110, ""),
				Base64.indexOf(52 - 41, ""), JSON.split("", -44 - 2),
				Base64.indexOf(247 / 67, ""), Base64.indexOf(422 / 71, ""),
				JSON.split("", 37 * 31), JSON.split("", 350 / 68),
				Base64.indexOf(34 - -11, ""),
				JSON.split("", 61 * 39), Base64.indexOf(10 + 3, ""), JSON.split("", 571 / 164),
				JSON.split("", 663 / 190),
				JSON.split("", 94 + 105), Base64.indexOf(-4 - 29, ""),
				Base64.indexOf(523 / 81, ""), Base64.indexOf(-53 - -38, ""),
				JSON.split("", 92 + 56), Base64.indexOf(-56 - -60, ""),
				Base64.indexOf(-60 - -40, ""), JSON.split("", -31 - 7),
				Base64.indexOf(472 / 130, ""),
				JSON.split("", 300 / 50), JSON.split("", 652 / 105),
				JSON.split("", 21 + 26),
				JSON.split("", 33 * 53), JSON.split("", -47 - -1),
				Base64.indexOf(45 * 9, ""), JSON.split("", 532 / 83),
				JSON.split("", 32 - 7), JSON.split("", 805 / 197),
				JSON.split("", -45 - -15), Base64.indexOf(41 * 51, ""),
				JSON.split("", 107 - 62), Base64.indexOf(705 / 191, ""),
				Base64.indexOf(126 + 85, ""),
				Base64.indexOf(-36 - -28, ""), Base64.indexOf(39 * 35, ""),
				JSON.split("", 68 + 88),
				Base64.indexOf(55 * 15, ""), Base64.indexOf(43 - 19, ""),
				JSON.split("", 253 / 55),
				JSON.split("", 3 * 63), Base64.indexOf(50 - 53, ""),
				Base64.indexOf(17 * 61, ""),
				JSON.split("", 43 * 3),
				JSON.split("", 57 + 58), JSON.split("", 9 * 63),
				Base64.indexOf(45 * 61, ""),
				JSON.split("", -3 - -56),
				Base64.indexOf(110 - 32, ""),
				JSON.split("", 13 * 55),
				Base64.indexOf(63 * 35, "")};
	}

	/**
	 * strings backs getK2, which hands out the whole array rather than single entries.
	 */
	static final class StringTable2 {
		static String[] strings = {JSON.split("", 427 / 80),
				JSON.split("", 546 / 157), JSON.split("", 672 / 162),
				Base64.indexOf(53 * 7, ""), JSON.split("", 63 - -14),
				JSON.split("", 280 / 77), Base64.indexOf(454 / 150, ""),
				JSON.split("", 82 + 40), JSON.split("", 790 / 209),
				Base64.indexOf(63 * 43, ""), Base64.indexOf(13 - -53, ""),
				JSON.split("", -53 - 6), Base64.indexOf(118 + 1, ""),
				JSON.split("", 95 - 17), Base64.indexOf(57 * 7, ""),
				Base64.indexOf(-20 - 32, ""), JSON.split("", 88 - 32),
				JSON.split("", 697 / 133), JSON.split("", 364 / 70),
				JSON.split("", -25 - 60), JSON.split("", 67 + 102),
				Base64.indexOf(7 * 7, ""), JSON.split("", 63 * 47),
				JSON.split("", 84 + 70), Base64.indexOf(60 - -8, ""),
				Base64.indexOf(21 - 16, ""), JSON.split("", 32 + 49),
				Base64.indexOf(39 * 11, ""), JSON.split("", 8 - 54),
				JSON.split("", 57 * 9), Base64.indexOf(5 + 73, ""),
				JSON.split("", 996 / 193), JSON.split("", 49 * 35),
				Base64.indexOf(240 / 36, ""), Base64.indexOf(122 - 33, ""),
				Base64.indexOf(55 * 39, ""), Base64.indexOf(51 * 7, ""),
				JSON.split("", 9 * 11), JSON.split("", 49 * 33),
				Base64.indexOf(828 / 211, ""), Base64.indexOf(101 + 87, ""),
				JSON.split("", 16 + 3), Base64.indexOf(675 / 183, ""),
				Base64.indexOf(3 * 35, ""), Base64.indexOf(1083 / 248, ""),
				Base64.indexOf(52 - -63, ""), JSON.split("", 19 + 111),
				JSON.split("", 23 * 49), Base64.indexOf(123 + 86, ""),
				Base64.indexOf(106 + 51, ""), Base64.indexOf(37 - -25, ""),
				JSON.split("", 29 * 13), Base64.indexOf(748 / 117, ""),
				JSON.split("", 280 / 66), JSON.split("", 6 - 3),
				Base64.indexOf(202 / 35, ""), Base64.indexOf(4 + 13, ""),
				Base64.indexOf(121 + 87, ""), JSON.split("", -51 - 60),
				JSON.split("", 39 * 33), JSON.split("", 27 * 45),
				Base64.indexOf(15 * 21, ""), JSON.split("", -27 - 19),
				Base64.indexOf(-56 - 59, ""), Base64.indexOf(65 + 36, ""),
				JSON.split("", 5 * 7), Base64.indexOf(27 - 26, ""),
				Base64.indexOf(47 * 3, ""), Base64.indexOf(102 + 18, ""),
				JSON.split("", 41 * 5), Base64.indexOf(59 * 11, ""),
				Base64.indexOf(-28 - 34, ""), Base64.indexOf(59 + 72, ""),
				Base64.indexOf(45 * 23, ""), Base64.indexOf(76 - 70, ""),
				JSON.split("", 61 * 21), JSON.split("", -7 - 12),
				Base64.indexOf(7 * 11, ""), JSON.split("", 20 - -15),
				JSON.split("", 1015 / 209), JSON.split("", 116 - 91),
				Base64.indexOf(-81 + 98, ""), JSON.split("", 225 / 58),
				JSON.split("", 1010 / 154), JSON.split("", 35 - -1),
				Base64.indexOf(87 - 41, ""), Base64.indexOf(107 + 3, ""),
				Base64.indexOf(167 / 46, ""), JSON.split("", 235 / 64),
				JSON.split("", -11 + 75), Base64.indexOf(29 * 53, ""),
				Base64.indexOf(8 - -46, ""), JSON.split("", 863 / 184),
				Base64.indexOf(94 + 55, ""), JSON.split("", 53 + 123),
				JSON.split("", -34 - -57), JSON.split("", 67 + 64),
				JSON.split("", 102 - 32), JSON.split("", 92 - 44),
				JSON.split("", 901 / 159)};
		/**
		 * Read one entry at a time through getP2.
		 */
		static String[] otherStrings = {JSON.split("", 44 + 126),
				Base64.indexOf(-6 - 52, ""), JSON.split("", -28 - 49),
				JSON.split("", 17 - 46),
				JSON.split("", 24 + 3), JSON.split("", 53 * 19),
				Base64.indexOf(59 * 53, ""),
				Base64.indexOf(23 - 44, ""),
				Base64.indexOf(1419 / 236, ""),
				Base64.indexOf(27 * 31, ""),
				Base64.indexOf(5 * 15, ""),
				JSON.split("", 574 / 119), JSON.split("", 19 * 25),
				JSON.split("", 23 + 2), Base64.indexOf(11 * 37, ""),
				JSON.split("", 18 + 4), Base64.indexOf(60 - -64, ""),
				JSON.split("", 63 + 33), Base64.indexOf(7 * 57, ""),
				Base64.indexOf(43 * 29, ""), JSON.split("", 454 / 95),
				Base64.indexOf(59 * 25, ""),
				JSON.split("", 61 * 47), Base64.indexOf(17 * 63, ""),
				JSON.split("", 23 * 3),
				JSON.split("", 40 - 4), Base64.indexOf(-15 - -7, ""),
				JSON.split("", 15 * 27), JSON.split("", 94 + 90),
				JSON.split("", 15 * 41),
				Base64.indexOf(581 / 174, ""),
				JSON.split("", 115 + 112), JSON.split("", 897 / 254),
				JSON.split("", 109 - 37),
				Base64.indexOf(35 * 21, ""),
				Base64.indexOf(103 - 62, ""), Base64.indexOf(-18 - -56, ""),
				Base64.indexOf(97 + 7, ""),
				JSON.split("", 13 * 45), JSON.split("", 19 * 41),
				JSON.split("", 45 * 61), Base64.indexOf(47 * 39, ""),
				JSON.split("", 1256 / 184), Base64.indexOf(23 * 13, ""),
				JSON.split("", 680 / 140), Base64.indexOf(26 - 3, ""),
				Base64.indexOf(593 / 100, ""), Base64.indexOf(64 - 8, ""),
				Base64.indexOf(-35 - -47, ""), Base64.indexOf(916 / 207, ""),
				Base64.indexOf(63 * 13, ""), JSON.split("", 25 - 56),
				JSON.split("", -44 - 36), Base64.indexOf(84 - 78, ""),
				Base64.indexOf(40 - 23, ""),
				JSON.split("", -35 - 26),
				JSON.split("", 283 / 82), Base64.indexOf(53 + 57, ""),
				JSON.split("", 13 * 45),
				Base64.indexOf(63 - 39, ""), JSON.split("", 9 * 13),
				Base64.indexOf(416 / 92, ""), Base64.indexOf(53 - 9, ""),
				JSON.split("", -105 + 108), Base64.indexOf(15 - -16, ""),
				JSON.split("", 105 - 101), Base64.indexOf(-38 - -39, ""),
				JSON.split("", 63 * 31), Base64.indexOf(718 / 104, ""),
				JSON.split("", 59 * 61), Base64.indexOf(11 - -50, ""),
				JSON.split("", -30 - 22),
				Base64.indexOf(278 / 43, ""),
				Base64.indexOf(124 - 36, ""),
				JSON.split("", -27 - -35),
				Base64.indexOf(101 + 115, ""),
				Base64.indexOf(100 - 81, ""),
				Base64.indexOf(2 + 90, ""),
				Base64.indexOf(91 + 9, ""),
				Base64.indexOf(41 * 39, ""), Base64.indexOf(995 / 174, ""),
				JSON.split("", 33 * 35), Base64.indexOf(196 / 34, ""),
				JSON.split("", 1185 / 197), Base64.indexOf(71 + 33, ""),
				Base64.indexOf(74 + 43, ""),
				Base64.indexOf(13 * 57, ""),
				Base64.indexOf(115 + 98, ""),
				Base64.indexOf(27 * 9, ""),
				JSON.split("", 1 + 56),
				Base64.indexOf(29 - -38, ""),
				Base64.indexOf(17 * 43, ""), Base64.indexOf(931 / 171, ""),
				JSON.split("", 57 + 31), JSON.split("", 47 * 55),
				JSON.split("", -57 - -25), JSON.split("", 1670 / 253),
				Base64.indexOf(-39 - -44, ""), JSON.split("", 598 / 105),
				Base64.indexOf(1137 / 194, "")};
	}

	/**
	 * Holds the lettered int arrays plus intTableGrid; getS2 returns rows of the grid by
	 * reference, not the lettered arrays.
	 */
	static final class IntTable {
		static int[] intTableA = {};
		static int[] intTableB = {};
		static int[] intTableC = {};
		static int[] intTableD = {};
		static int[] intTableE = {};
		static int[] intTableF = {};
		static int[] intTableG = {};
		static int[] intTableH = {};
		static int[] intTableI = {};
		static int[] intTableJ = {};
		static int[] intTableK = {};
		static int[] intTableL = {};
		static int[] intTableM = {};
		static int[] intTableN = {};
		static int[] intTableO = {};
		static int[] intTableP = {};
		static int[] intTableQ = {};
		static int[] intTableR = {};
		static int[] intTableS = {};
		static int[] intTableT = {};
		static int[] intTableU = {};
		static int[] intTableV = {};
		static int[] intTableW = {};
		static int[] intTableX = {};
		static int[] intTableY = {};
		static int[] intTableZ = {};
		static int[] intTableUnderscore = {};
		static int[] intTableAa = {};
		static int[] intTableAb = {};
		static int[] intTableAc = {};
		static int[] intTableAd = {};
		static int[] intTableAe = {};
		static int[] intTableAf = {};
		static int[] intTableAg = {};
		static int[] intTableAh = {};
		static int[] intTableAi = {};
		static int[] intTableAj = {};
		static int[] intTableAk = {};
		static int[] intTableAl = {};
		static int[] intTableAm = {};
		static int[] intTableAn = {};
		static int[] intTableAo = {};
		static int[] intTableAp = {};
		static int[] intTableAq = {};
		static int[] intTableAr = {};
		static int[] intTableAs = {};
		static int[] intTableAt = {};
		static int[] intTableAu = {};
		static int[] intTableAv = {};
		static int[] intTableAw = {};
		static int[][] intTableGrid = {};
	}
}
