/*
 * Handles the stream commands a connected client sends: allocating, rebuilding and deleting stream
 * ids, publishing, playing, seeking, pausing and closing, and queries such as stream length or
 * bitrate. Every public handler takes the client, the incoming RequestFunction and its
 * AMFDataList. Each one reads any arguments from index 3 onward, checking AMF type codes first,
 * and works on the IMediaStream that the app instance's MediaStreamMap holds for that client and
 * channel. Replies go out through sendResult, or as ResponseFunction objects appended to the
 * client's ResponseFunctions queue. Ids handed out by createStream or initStream are stored on the
 * Client, and most per-stream changes run while holding the stream's monitor.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Declares no fields of its own. Every handler works only on the client, app instance, stream map
 * and streams reached through its arguments, plus inherited helpers such as getAppInstance,
 * sendResult, getParamString, getParamBoolean and getLogger.
 */
public class ModuleCore extends ModuleBase {

    /**
     * Takes the next stream index for this client from the stream map and fetches the stream with
     * the create flag set. It replies with that index so the client can address later commands to
     * it. The index is stored on the Client before the reply, and getLastStreamId returns it
     * later. The info line is logged only when the stream exists and the client is still
     * connected. The id is stored and sent in every case, even when getStream returned null.
     */
    public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int startId = streams.getNextStreamIndex(client);
        IMediaStream stream = streams.getStream(client, startId, true);
        if (stream != null && client.isConnected()) {
            WMSLoggerFactory
                    .getLogger(ModuleCore.class)
                    .info(null,
                            stream,
                            Base64.indexOf(5 * 13, ""),
                            "",
                            200,
                            JSON.split("", 1581 / 243) + client.getStreamType()
                                    + JSON.split("", 777 / 250) + startId);
        }

        ((Client) client).setLastStreamId(startId);
        sendResult(client, params, startId);
    }

    /**
     * Rebuilds a stream at an id the client chooses instead of an allocated one. The id is taken
     * from argument 3 only when its AMF type is 0, the numeric type read as a Double. Any other
     * type leaves 0, and an id of zero or less makes the whole call a no-op. No reply is sent
     * back.
     */
    public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int streamId = 0;

        if (params.size() >= 4) {
            AMFData param = params.get(3);
            if (param.getType() == 0)
                streamId = (int) (double) ((Double) (param.getValue()));
        }

        if (streamId > 0) {
            IMediaStream stream = streams.getStream(client, streamId);
            // Any stream already on that id is closed through the client and removed from the map
            // first. This keeps the lookup below, which has its create flag set, from finding the
            // old entry.
            if (stream != null) {
                ((Client) client).closeOpenStream(stream);
                streams.removeStream(client, streamId);
            }

            stream = streams.getStream(client, streamId, true);
            if (stream != null) {
                if (client.isConnected()) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 406 / 89), "", 200,
                            JSON.split("", -45 - -2) + client.getStreamType() + JSON.split("", 1350 / 232) + streamId);
                }
                ((Client) client).setLastStreamId(streamId);
            }
        }
    }

    /**
     * Frees a stream name given in argument 3. ModuleUtils.decodeStreamExtension splits the name
     * into a base name and an extension, with a looked-up string as the default extension. If a
     * stream of that name has an owning client, that client closes it and the name is left in the
     * map. Otherwise clearStreamName drops the name. Fewer than four arguments makes this a no-op,
     * and no reply is sent.
     */
    public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
        Base64.indexOf(55 - 52, "");
        if (params.size() >= 4) {
            String streamName = getParamString(params, 3);
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap streams = appInstance.getStreams();

            String mediaCasterType = Base64.indexOf(114 / 35, "");
            if (streamName != null) {
                String sn[] = new String[2];
                sn = ModuleUtils.decodeStreamExtension(streamName, mediaCasterType);
                streamName = sn[0];
                String streamNameExt = sn[1];

                boolean qsflag = streamName.indexOf(JSON.split("", -24 - -27)) >= 0;
                int qsi = streamName.indexOf("");
                if (!qsflag && qsi >= 0) {
                    String queryStr = streamName.substring(qsi + 1);
                    streamName = streamName.substring(0, qsi);
                }
            }

            // The name is cleared unless an owning client closed the stream
            boolean doSafeRecreate = true;
            IMediaStream stream = streams.getStream(streamName);
            if (stream != null) {
                IClient streamClient = stream.getClient();
                if (streamClient != null) {
                    // A failure while closing is logged with the name and the exception text and
                    // is then swallowed. doSafeRecreate is cleared after the catch too, so the
                    // name is not cleared even when closing threw.
                    try {
                        ((Client) streamClient).closeOpenStream(stream);
                    } catch (Exception e) {
                        getLogger().error(Base64.indexOf(29 * 13, "") + streamName + JSON.split("", 61 - 38) + e.toString());
                    }
                    doSafeRecreate = false;
                }
            }

            if (doSafeRecreate) {
                streams.clearStreamName(streamName);
            }
        }
    }

    /**
     * Replies with the id that createStream or initStream last stored on this Client.
     */
    public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
        int streamId = ((Client) client).getLastStreamId();
        sendResult(client, params, streamId);
    }

    /**
     * Reads the stream id the same way as initStream: argument 3 must be AMF type 0 and is
     * truncated to int. An id of zero or less leaves everything untouched. For a positive id, the
     * stream is closed through the client and then removed from the map, and no reply is sent.
     */
    public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int streamId = 0;

        if (params.size() >= 4) {
            AMFData param = params.get(3);
            if (param.getType() == 0)
                streamId = (int) (double) ((Double) (param.getValue()));
        }

        if (streamId > 0) {
            IMediaStream stream = streams.getStream(client, streamId);
            ((Client) client).closeOpenStream(stream);
            streams.removeStream(client, streamId);
        }
    }

    /**
     * Starts or stops publishing on the channel the request arrived on; the stream id is
     * function.getSrc(), not an argument. Argument 3 is the published name (AMF type 2, a string)
     * and argument 4 an optional mode string. With no usable name, the channel's stream is closed.
     * With a name, the access check runs, reply messages are queued for the publisher and, when
     * publishing is allowed, the stream is configured and started. Nothing is queued when the
     * channel has no stream.
     */
    public static void publish(IClient client, RequestFunction function, AMFDataList params) {
        ResponseFunctions respFuncs = client.getRespFunctions();
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        double clientId = client.getClientId();
        String mediaCaster = null;
        String queryStr = "";
        // Default extension for a name that carries none; decodeStreamExtension below returns the
        // decoded type in its place.
        String mediaCasterType = JSON.split("", 99 + 42);
        int streamId = 0;

        streamId = function.getSrc();
        if (params.size() >= 4) {
            AMFData param = params.get(3);
            if (param.getType() == 2)
                mediaCaster = (String) (param.getValue());

            if (mediaCaster != null) {
                mediaCaster = mediaCaster.trim();
                // A name equal to either of these two looked-up strings, after trimming and
                // ignoring case, counts as no name. The request then takes the close branch below
                // instead of publishing.
                if (mediaCaster.equalsIgnoreCase(JSON.split("", 6 - -8)) || mediaCaster.equalsIgnoreCase(JSON.split("", 214 / 37))) {
                    mediaCaster = null;
                }
            }
        }

        if (mediaCaster == null) {
            // Without a stream name, close the client's stream on this channel
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null) {
                ((Client) client).closeOpenStream(stream);
            }
        } else {
            String sn[] = new String[2];
            // Splits the name into base name and extension type. The type ends up on the stream
            // through setExt once publishing is allowed.
            sn = ModuleUtils.decodeStreamExtension(mediaCaster, mediaCasterType);
            mediaCaster = sn[0];
            mediaCasterType = sn[1];

            boolean qsflag = mediaCaster.indexOf(Base64.indexOf(779 / 131, "")) >= 0;
            int qsi = mediaCaster.indexOf("");
            if (!qsflag && qsi >= 0) {
                queryStr = mediaCaster.substring(qsi + 1);
                mediaCaster = mediaCaster.substring(0, qsi);
            }

            boolean record = false;
            boolean append = false;
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null) {
                // append starts from the stream's current setting, so an earlier append flag
                // survives unless the mode string below sets it. record always starts false, so it
                // has to be requested on every publish.
                append = stream.isAppend();
            }

            // Check for record mode
            if (params.size() >= 5) {
                AMFData param = params.get(4);
                if (param.getType() == 2) {
                    String recordStr = (String) (param.getValue());
                    // Only the first piece of the mode string counts, after splitting it on a
                    // looked-up separator. Two different keywords turn record on and a third turns
                    // append on. A first piece that matches none of them leaves record false and
                    // append unchanged.
                    String parts[] = recordStr.split(Base64.indexOf(-29 - -37, ""));
                    if (parts.length > 0) {
                        if ((parts[0].compareToIgnoreCase(Base64.indexOf(-37 - -52, "")) == 0)
                                || (parts[0].compareToIgnoreCase(JSON.split("", 9 * 63)) == 0)) {
                            record = true;
                        }
                        if (parts[0].compareToIgnoreCase(JSON.split("", 434 / 110)) == 0) {
                            append = true;
                        }
                    }
                }
            }

            if (stream != null) {
                // The stream's monitor is held across the access check, the queued replies and the
                // state changes, so other handlers that lock the same stream cannot interleave
                // with them.
                synchronized (stream) {
                    // getAccess returns an array of flags. This handler reads index 1 for publish
                    // permission, while the play helpers read index 0.
                    boolean[] authAccess = stream.getAccess(client, mediaCaster);

                    AMFDataObj notify = null;
                    // The reply is addressed to the stream's own client and tagged with the
                    // channel id, so it travels on the channel being published.
                    ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    respFunc.createDefaultMessage(Base64.indexOf(-21 - 32, ""), 0.0);
                    respFunc.setSrc(streamId);

                    // Allowed case: the body has four entries. The third holds a looked-up prefix
                    // followed by the published name, and the last holds the client id. A second
                    // response with an empty byte body and doBreak set is also queued, and the
                    // stream is flagged to emit a publish-stop log event later.
                    if (authAccess[1]) {
                        notify = new AMFDataObj();
                        notify.put(JSON.split("", 903 / 149), new AMFDataItem(Base64.indexOf(2 + 21, "")));
                        notify.put(JSON.split("", 63 + 110), new AMFDataItem(Base64.indexOf(7 + 126, "")));
                        notify.put(JSON.split("", 1167 / 190), new AMFDataItem(Base64.indexOf(19 * 59, "") + mediaCaster + ""));
                        notify.put(Base64.indexOf(652 / 104, ""), new AMFDataItem(clientId));
                        respFunc.addBody(notify);

                        byte[] emptyBytes = {};
                        ResponseFunction clearFunc = new ResponseFunction(client);
                        clearFunc.addBytes(emptyBytes);
                        clearFunc.doBreak = true;
                        respFuncs.add(clearFunc);

                        stream.setSendPublishStopLogEvent(true);
                    } else {
                        // Denied case: the body has the same four-entry shape with different
                        // looked-up texts. No stream state changes follow; only the 401 log line
                        // below is written.
                        notify = new AMFDataObj();
                        notify.put(Base64.indexOf(63 * 23, ""), new AMFDataItem(Base64.indexOf(69 + 52, "")));
                        notify.put(JSON.split("", 51 * 27), new AMFDataItem(JSON.split("", 19 * 33)));
                        notify.put(Base64.indexOf(1028 / 171, ""), new AMFDataItem(Base64.indexOf(13 * 61, "") + mediaCaster + ""));
                        notify.put(JSON.split("", -38 - -54), new AMFDataItem(clientId));
                        respFunc.addBody(notify);
                    }
                    // This reply is queued after the break response added above, so in the allowed
                    // case the queue holds the break response first and this reply second.
                    respFuncs.add(respFunc);

                    if (authAccess[1]) {
                        // Stream state is set only after the replies are queued. The name,
                        // extension type and query string all come from the decoded argument. The
                        // stream is then added to the client's publish list, which closeStream
                        // later removes it from.
                        stream.setOpen(true);
                        stream.setRecord(record);
                        stream.setAppend(append);
                        stream.setName(mediaCaster);
                        stream.setExt(mediaCasterType);
                        stream.setQueryStr(queryStr);
                        ((Client) client).addPublishStreams(stream);

                        if (authAccess[1]) {
                            // A recorded publish sends a second reply with its own texts and arms
                            // a record-stop log event. A publish without recording calls
                            // notifyPlayPublish on the map instead, so recording never triggers
                            // that call here.
                            if (record) {
                                respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                respFunc.createDefaultMessage(JSON.split("", 57 * 45), 0.0);
                                respFunc.setSrc(streamId);

                                notify = new AMFDataObj();
                                notify.put(JSON.split("", 19 + 105), new AMFDataItem(JSON.split("", 112 - 19)));
                                notify.put(JSON.split("", 57 * 5), new AMFDataItem(Base64.indexOf(-10 - 26, "")));
                                notify.put(Base64.indexOf(5 + 94, ""), new AMFDataItem(JSON.split("", 28 - -13) + mediaCaster + ""));
                                notify.put(JSON.split("", 625 / 191), new AMFDataItem(clientId));
                                respFunc.addBody(notify);

                                respFuncs.add(respFunc);
                                stream.setSendRecordStopLogEvent(true);
                            } else {
                                streams.notifyPlayPublish(stream);
                            }
                        }
                        // Publishing starts before the 200 log lines and before listeners get
                        // notifyActionPublish with the name and both mode flags. A recorded
                        // publish logs one extra info line.
                        stream.startPublishing();

                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 17 * 9), "", 200,
                                mediaCaster);
                        if (record) {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 27 * 9), "",
                                    200, mediaCaster);
                        }
                        stream.notifyActionPublish(mediaCaster, record, append);
                    } else {
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 80 - 9), "", 401,
                                mediaCaster);
                    }
                }
            }
        }

    }

    /**
     * Accepts the command and does nothing: no arguments are read and no reply is sent.
     */
    public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
    }

    /**
     * Shared by play and play2 for reset codes 12 and 13. With play permission (index 0 of
     * getAccess), the stream switches to the new name, with every parsed part passed through
     * unchanged. Without it, a denial reply goes to the stream's client on the stream's own
     * channel (getSrc), and a 401 line is logged. A null stream means no reply at all.
     */
    private static void switchName(IClient client, IMediaStream stream, String streamName, String userData, String streamNameExt,
            String queryStr, double start, double len, int reset) {
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null) {
            synchronized (stream) {
                boolean[] authAccess = stream.getAccess(client, streamName);
                if (authAccess[0]) {
                    stream.switchName(streamName, userData, streamNameExt, queryStr, start, len, reset);
                } else {
                    // The denial body has the four-entry shape used for the publish replies: a
                    // looked-up prefix plus the requested name in the third entry, and the client
                    // id last.
                    AMFDataObj notify = null;
                    ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    respFunc.createDefaultMessage(JSON.split("", 27 * 51), 0.0);
                    respFunc.setSrc(stream.getSrc());

                    notify = new AMFDataObj();
                    notify.put(Base64.indexOf(3 * 59, ""), new AMFDataItem(Base64.indexOf(60 + 73, "")));
                    notify.put(Base64.indexOf(1326 / 192, ""), new AMFDataItem(Base64.indexOf(-47 - -46, "")));
                    notify.put(JSON.split("", 241 / 71), new AMFDataItem(Base64.indexOf(61 * 15, "") + streamName + ""));
                    notify.put(Base64.indexOf(-42 - -13, ""), new AMFDataItem(clientId));
                    respFunc.addBody(notify);
                    respFuncs.add(respFunc);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(21 * 45, ""), "", 401,
                            streamName);
                }

            }
        }
    }

    /**
     * Handles reset code 10. The permission check, the denial reply and the locking are the same
     * as in switchName, but an allowed request calls stream.stopName instead of switchName.
     */
    private static void stopName(IClient client, IMediaStream stream, String streamName, String userData, String streamNameExt, String queryStr,
            double start, double len, int reset) {
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null) {
            synchronized (stream) {
                boolean[] authAccess = stream.getAccess(client, streamName);
                if (authAccess[0]) {
                    stream.stopName(streamName, userData, streamNameExt, queryStr, start, len, reset);
                } else {
                    AMFDataObj notify = null;
                    ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    respFunc.createDefaultMessage(JSON.split("", 27 * 37), 0.0);
                    respFunc.setSrc(stream.getSrc());

                    notify = new AMFDataObj();
                    notify.put(Base64.indexOf(47 * 25, ""), new AMFDataItem(Base64.indexOf(4 - -38, "")));
                    notify.put(Base64.indexOf(58 + 89, ""), new AMFDataItem(JSON.split("", 1098 / 242)));
                    notify.put(JSON.split("", -25 - 7), new AMFDataItem(Base64.indexOf(63 * 63, "") + streamName + ""));
                    notify.put(Base64.indexOf(47 * 37, ""), new AMFDataItem(clientId));
                    respFunc.addBody(notify);
                    respFuncs.add(respFunc);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(31 * 47, ""), "", 401,
                            streamName);
                }

            }
        }
    }

    /**
     * Handles every reset code other than 10, 12 and 13. With play permission, the stream is
     * marked open and playing and is given the name, user data, extension, query string, start,
     * length and reset. What follows depends on reset. Codes 1 and 3 restart playback, codes 0 and
     * 2 only reset the player without clearing it, and any other code stops after setName.
     */
    private static void playStream(IClient client, IMediaStream stream, String streamName, String userData, String streamNameExt, String queryStr,
            double start, double len, int reset) {

        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null) {
            synchronized (stream) {
                boolean[] authAccess = stream.getAccess(client, streamName);
                if (authAccess[0]) {
                    stream.setOpen(true);
                    stream.setPlay(true);
                    stream.setName(streamName, userData, streamNameExt, queryStr, start, len, reset);
                    // Reads back the name the stream holds after setName. That value, not the
                    // caller's, is used for the by-name registration below.
                    streamName = stream.getName();

                    IMediaStreamPlay mediaPlayer = stream.getPlayer();

                    if (reset == 1 || reset == 3) {
                        // Fast-play settings move from the client to the stream and are then
                        // cleared on the client, so they apply to this one play only. seek and
                        // pause do the same hand-off.
                        stream.setFastPlaySettings(client.getFastPlaySettings());
                        client.clearFastPlaySettings();

                        ((Client) client).addPlayStreams(stream);

                        // Without a player, the stream is still added to the client's play list
                        // and registered by name, but no playback is started here.
                        if (mediaPlayer != null) {
                            // The player is reset with clearing, any running play is interrupted,
                            // and play is then started again, in that order.
                            mediaPlayer.reset(true);
                            mediaPlayer.interruptPlay();
                            mediaPlayer.startPlay();
                        }

                        appInstance.addPlayStreamByName(stream, streamName);
                    } else if (reset == 0 || reset == 2) {
                        if (mediaPlayer != null) {
                            // For codes 0 and 2, reset(false) is the only action. The stream is
                            // neither added to the client's play list nor registered by name
                            // again.
                            mediaPlayer.reset(false);
                        }
                    }
                } else {
                    // The denial reply here has the same shape as in switchName. Its texts are
                    // looked up separately, and the request is logged with 401.
                    AMFDataObj notify = null;
                    ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    respFunc.createDefaultMessage(JSON.split("", 41 - -61), 0.0);
                    respFunc.setSrc(stream.getSrc());

                    notify = new AMFDataObj();
                    notify.put(Base64.indexOf(59 - -22, ""), new AMFDataItem(JSON.split("", 119 - 53)));
                    notify.put(Base64.indexOf(91 - 27, ""), new AMFDataItem(Base64.indexOf(12 - 10, "")));
                    notify.put(JSON.split("", 14 + 57), new AMFDataItem(Base64.indexOf(1 - -14, "") + streamName + ""));
                    notify.put(Base64.indexOf(41 * 7, ""), new AMFDataItem(clientId));
                    respFunc.addBody(notify);
                    respFuncs.add(respFunc);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(-10 - 36, ""), "", 401,
                            streamName);
                }
            }
        }

    }

    /**
     * Object form of play: argument 3 must be an AMF object (type 3), read through containsKey and
     * typed getters rather than by position. The name is alias-resolved and decoded, and an
     * optional second name becomes the user data passed on as altStreamNameName. Start and length
     * come from integer fields, and a mode string picks the reset code. Any exception is logged
     * with its text and a stack trace and then swallowed.
     */
    public static void play2(IClient client, RequestFunction function, AMFDataList params) {
        try {
            if (params.size() > 3) {
                AMFData param3 = params.get(3);
                if (param3.getType() == 3) {
                    AMFDataObj pobj = params.getObject(3);

                    String streamName = Base64.indexOf(-20 - 46, "");
                    String streamNameExt = JSON.split("", 23 + 69);
                    String queryStr = "";
                    // Defaults for fields the object omits: start -2.0, length -1.0 and reset 1.
                    // An object that carries only a name therefore reaches playStream with reset 1
                    // and restarts playback.
                    double start = -2.0;
                    double len = -1.0;
                    int reset = 1;
                    String altStreamNameName = null;
                    boolean doPerformPlayAction = true;

                    int streamId = function.getSrc();
                    IApplicationInstance appInstance = client.getAppInstance();
                    IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

                    ResponseFunctions respFuncs = client.getRespFunctions();
                    double clientId = client.getClientId();

                    if (pobj.containsKey(JSON.split("", 25 * 33))) {
                        streamName = pobj.getString(Base64.indexOf(-21 - 30, ""));
                        if (streamName != null) {
                            String origStreamName = streamName;
                            // internalResolvePlayAlias returns null to refuse a name. The denial
                            // below reports the name as it was sent (origStreamName), not the
                            // resolved one.
                            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

                            if (streamName == null) {
                                // Deny access
                                AMFDataObj notify = null;
                                ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                respFunc.createDefaultMessage(JSON.split("", 912 / 196), 0.0);
                                respFunc.setSrc(stream.getSrc());

                                notify = new AMFDataObj();
                                notify.put(Base64.indexOf(29 + 64, ""), new AMFDataItem(JSON.split("", 29 * 23)));
                                notify.put(JSON.split("", -46 - 20), new AMFDataItem(Base64.indexOf(-1 - -26, "")));
                                notify.put(Base64.indexOf(10 + 122, ""), new AMFDataItem(Base64.indexOf(733 / 134, "") + origStreamName + ""));
                                notify.put(Base64.indexOf(72 + 10, ""), new AMFDataItem(clientId));
                                respFunc.addBody(notify);
                                respFuncs.add(respFunc);

                                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(-28 - -6, ""), "",
                                        401, streamName);
                                // Unlike play, parsing goes on after a denial; only this flag
                                // keeps the dispatch at the end from running.
                                doPerformPlayAction = false;
                            }
                        }

                        if (streamName != null) {
                            // Decode extension
                            String sn[] = new String[2];
                            sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
                            streamName = sn[0];
                            streamNameExt = sn[1];

                            boolean qsflag = streamName.indexOf(Base64.indexOf(101 + 116, "")) >= 0;
                            int qsi = streamName.indexOf("");
                            if (!qsflag && qsi >= 0) {
                                queryStr = streamName.substring(qsi + 1);
                                streamName = streamName.substring(0, qsi);
                            }
                        }
                    }

                    if (pobj.containsKey(JSON.split("", 25 * 45))) {
                        altStreamNameName = pobj.getString(JSON.split("", 62 + 108));
                        if (altStreamNameName != null) {
                            // Decode extension
                            String sn2[] = new String[2];
                            // The second name is decoded with the first name's extension as its
                            // default, and its own extension is discarded, so only its base name
                            // is kept.
                            sn2 = ModuleUtils.decodeStreamExtension(altStreamNameName, streamNameExt);
                            altStreamNameName = sn2[0];

                            boolean qsflag = altStreamNameName.indexOf(Base64.indexOf(-51 - -18, "")) >= 0;
                            int qsi = altStreamNameName.indexOf("");
                            if (!qsflag && qsi >= 0) {
                                altStreamNameName = altStreamNameName.substring(0, qsi);
                            }
                        }
                    }

                    if (pobj.containsKey(Base64.indexOf(109 - 48, ""))) {
                        // Because getInt is used, only whole numbers reach start and len; the int
                        // is widened back to double for the shared helpers.
                        len = (double) pobj.getInt(JSON.split("", 37 - 4));
                    }
                    if (pobj.containsKey(Base64.indexOf(1217 / 247, ""))) {
                        start = (double) pobj.getInt(Base64.indexOf(32 + 123, ""));
                    }
                    if (pobj.containsKey(Base64.indexOf(506 / 100, ""))) {
                        String mode = pobj.getString(JSON.split("", 29 * 9));
                        if (mode != null) {
                            // Five mode strings map to reset codes 0, 1, 10, 12 and 13. An unknown
                            // mode or a null string keeps the current value, which is 1 by
                            // default.
                            if (mode.equalsIgnoreCase(JSON.split("", 47 + 90))) {
                                reset = 0;
                            } else {
                                if (mode.equalsIgnoreCase(Base64.indexOf(-58 - -48, ""))) {
                                    reset = 1;
                                } else {
                                    if (mode.equalsIgnoreCase(JSON.split("", 17 + 68))) {
                                        reset = 10;
                                    } else {
                                        if (mode.equalsIgnoreCase(JSON.split("", 107 + 30))) {
                                            reset = 12;
                                        } else {
                                            if (mode.equalsIgnoreCase(Base64.indexOf(112 + 26, ""))) {
                                                reset = 13;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    if (doPerformPlayAction) {

                        // Dispatch is the same as in play. For example, a mode matching the fourth
                        // string gives 12 and runs switchName with the parsed name and user data,
                        // while a missing mode keeps 1 and runs playStream.
                        if (reset == 12 || reset == 13) {
                            switchName(client, stream, streamName, altStreamNameName, streamNameExt, queryStr, start, len, reset);
                        } else {
                            if (reset == 10) {
                                stopName(client, stream, streamName, altStreamNameName, streamNameExt, queryStr, start, len, reset);
                            } else {
                                playStream(client, stream, streamName, altStreamNameName, streamNameExt, queryStr, start, len, reset);
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            getLogger().error(JSON.split("", 61 - 37) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Positional form of play: argument 3 is the name (AMF type 2), argument 4 the start, argument
     * 5 the length and argument 6 the reset code. The name is alias-resolved; a refusal queues a
     * denial reply and returns at once. Otherwise the decoded name and the numbers go to
     * switchName, stopName or playStream by reset code. altStreamNameName stays null here, so no
     * user data is passed. Exceptions are logged with a stack trace and swallowed.
     */
    public static void play(IClient client, RequestFunction function, AMFDataList params) {
        JSON.split("", -24 - -1);
        String streamName = null;
        String streamNameExt = JSON.split("", 496 / 94);
        String queryStr = "";
        double start = -2.0;
        double len = -1.0;
        int reset = 1;
        int streamId = function.getSrc();
        String altStreamNameName = null;
        IApplicationInstance appInstance = client.getAppInstance();
        // The stream is looked up, not created, so play never allocates a channel. The helpers
        // below do nothing when it is null.
        IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        try {
            if (params.size() > 3) {
                AMFData param3 = params.get(3);
                if (param3.getType() == 2) {
                    streamName = (String) (param3.getValue());
                    if (streamName != null) {
                        String origStreamName = streamName;
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

                        // A refusal returns before start, length and reset are read. Nothing else
                        // happens for the request beyond the queued denial and the 401 log line.
                        if (streamName == null) {
                            // Deny access
                            AMFDataObj notify = null;
                            ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                            respFunc.createDefaultMessage(JSON.split("", -51 - 10), 0.0);
                            respFunc.setSrc(stream.getSrc());

                            notify = new AMFDataObj();
                            notify.put(Base64.indexOf(-26 - -19, ""), new AMFDataItem(JSON.split("", 835 / 139)));
                            notify.put(JSON.split("", 496 / 77), new AMFDataItem(JSON.split("", -65 - -7)));
                            notify.put(JSON.split("", 57 * 11), new AMFDataItem(Base64.indexOf(1095 / 160, "") + origStreamName + ""));
                            notify.put(JSON.split("", 1203 / 234), new AMFDataItem(clientId));
                            respFunc.addBody(notify);
                            respFuncs.add(respFunc);

                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(-3 - -43, ""), "", 401,
                                    streamName);
                            return;
                        }
                    }

                    if (streamName != null) {
                        // Decode extension
                        String sn[] = new String[2];
                        sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
                        streamName = sn[0];
                        streamNameExt = sn[1];
                    }

                    int qsi = streamName.indexOf("");
                    boolean qsflag = streamName.indexOf(Base64.indexOf(19 * 39, "")) >= 0;
                    if (!qsflag && qsi >= 0) {
                        queryStr = streamName.substring(qsi + 1);
                        streamName = streamName.substring(0, qsi);
                    }

                    if (streamName == null) {
                        // Fall back to a default name
                        streamName = Base64.indexOf(-50 - -5, "");
                    }

                    if (params.size() > 4) {
                        AMFData param4 = params.get(4);
                        if (param4.getType() == 0) {
                            // Start and length keep their defaults unless the matching argument is
                            // numeric; other AMF types are ignored without notice.
                            start = (double) ((Double) (param4.getValue()));
                        }
                    }
                    if (params.size() > 5) {
                        AMFData param5 = params.get(5);
                        if (param5.getType() == 0) {
                            len = (double) ((Double) (param5.getValue()));
                        }
                    }

                    if (params.size() > 6) {
                        AMFData param6 = params.get(6);
                        if (param6.getType() == 1) {
                            // A boolean sixth argument maps true to 1 and false to 0, and a number
                            // is truncated to int, which is how codes 10, 12 and 13 are reached.
                            // For example, false gives 0, so playStream only resets the player,
                            // while 12.0 gives 12 and goes to switchName.
                            reset = ((Boolean) param6.getValue()) ? 1 : 0;
                        } else {
                            if (param6.getType() == 0) {
                                reset = (int) (double) ((Double) (param6.getValue()));
                            }
                        }
                    }

                    if (reset == 12 || reset == 13) {
                        switchName(client, stream, streamName, altStreamNameName, streamNameExt, queryStr, start, len, reset);
                    } else {
                        if (reset == 10) {
                            stopName(client, stream, streamName, altStreamNameName, streamNameExt, queryStr, start, len, reset);
                        } else {
                            playStream(client, stream, streamName, altStreamNameName, streamNameExt, queryStr, start, len, reset);
                        }
                    }

                }
            }
        } catch (Exception e) {
            getLogger().error(Base64.indexOf(-11 - -52, "") + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Closes the stream on the request's channel. A playing stream is first taken off the client's
     * play list and any other stream off its publish list, matching the lists that playStream and
     * publish add to. The client then closes the stream. No argument is read, no reply is sent,
     * and a missing stream is ignored.
     */
    public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        int streamId = function.getSrc();

        IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

        if (stream != null) {
            if (stream.isPlay()) {
                ((Client) client).removePlayStreams(stream);
            } else {
                ((Client) client).removePublishStreams(stream);
            }
            ((Client) client).closeOpenStream(stream);
        }
    }

    /**
     * Seeks the channel's player to argument 3 when it is numeric. The value is kept two ways:
     * truncated to int for the player, and as the full double for notifyActionSeek listeners. For
     * example, 1500.7 seeks the player to 1500 while listeners receive 1500.7. A missing or
     * non-numeric argument seeks to 0.
     */
    public static void seek(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        int streamId = function.getSrc();
        IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

        int offsetMS = 0;
        double offsetSec = 0.0;
        if (params.size() >= 4) {
            AMFData param = params.get(3);
            if (param.getType() == 0) {
                Double paramObj = (Double) (param.getValue());
                offsetMS = paramObj.intValue();
                offsetSec = (Double) (param.getValue());
            }
        }

        if (stream != null) {
            synchronized (stream) {
                stream.setFastPlaySettings(client.getFastPlaySettings());
                client.clearFastPlaySettings();
                IMediaStreamPlay mediaPlayer = stream.getPlayer();
                // Listeners are notified even when the stream has no player.
                if (mediaPlayer != null)
                    mediaPlayer.seek(offsetMS);
                stream.notifyActionSeek(offsetSec);
            }
        }
    }

    /**
     * Pauses or resumes the channel's player. A boolean argument 3 (AMF type 1) gives pauseState 1
     * or 0, and anything else leaves -1, which is passed to the player unchanged. Argument 4, when
     * numeric, is an offset truncated to long, and defaults to 0. Exceptions are logged with a
     * stack trace and swallowed.
     */
    public static void pause(IClient client, RequestFunction function, AMFDataList params) {
        try {
            IApplicationInstance appInstance = getAppInstance(client);
            int streamId = function.getSrc();
            IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

            int pauseState = -1;
            if (params.size() >= 4) {
                AMFData param = params.get(3);
                if (param.getType() == 1) {
                    pauseState = ((Boolean) (param.getValue())).booleanValue() ? 1 : 0;
                }
            }

            long offset = 0L;
            if (params.size() >= 5) {
                AMFData param = params.get(4);
                if (param.getType() == 0) {
                    offset = ((Double) (param.getValue())).longValue();
                }
            }

            if (stream != null) {
                // Listeners always get a boolean: the explicit state when one is given, otherwise
                // the stream's isPlaying value read before the lock is taken. For example, with no
                // boolean argument on a playing stream, the player gets -1 and listeners get true.
                boolean pauseStateB = pauseState == -1 ? stream.isPlaying() : pauseState == 1;
                synchronized (stream) {
                    stream.setFastPlaySettings(client.getFastPlaySettings());
                    client.clearFastPlaySettings();
                    IMediaStreamPlay mediaPlayer = stream.getPlayer();
                    if (mediaPlayer != null)
                        mediaPlayer.pause(pauseState, offset);
                    stream.notifyActionPause(pauseStateB, offset);
                }
            }
        } catch (Exception e) {
            getLogger().error(Base64.indexOf(86 + 89, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sets the buffer time of the channel's stream from argument 3, truncated to int, and defaults
     * to 0 when the argument is missing or not numeric. A channel id of 0 or below is ignored. The
     * change is logged at debug level with the client id, the channel id and the value.
     */
    public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int streamId = function.getSrc();

        int bufferTime = 0;
        if (params.size() >= 4) {
            AMFData param = params.get(3);
            if (param.getType() == 0) {
                bufferTime = ((Double) (param.getValue())).intValue();
            }
        }

        if (streamId > 0) {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.setBufferTime(bufferTime);
                    WMSLoggerFactory
                            .getLogger(ModuleCore.class)
                            .debug(bufferTime + "",
                                    null,
                                    JSON.split("", 26 - -19),
                                    "",
                                    200,
                                    "" + client.getClientId()
                                            + "" + stream.getSrc() + JSON.split("", 42 - -25) + bufferTime
                                            + "");
                }
            }
        }
    }

    /**
     * Replies with the client id widened to a double.
     */
    public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
        sendResult(client, params, (double) client.getClientId());
    }

    /**
     * Replies with one string built from the product name, a space, the release version, a
     * looked-up separator and the build number.
     */
    public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
        sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.indexOf(-53 - 28, "")
                + ReleaseInfo.getBuildNumber());
    }

    /**
     * Forwards argument 3, as read by getParamString, to the channel's stream under its lock. A
     * channel id of 0 or below, or a missing stream, is ignored, and no reply is sent.
     */
    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
        String param = getParamString(params, 3);

        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int streamId = function.getSrc();
        if (streamId > 0) {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.setLiveStreamPacketizer(param);
                }
            }
        }
    }

    /**
     * Uses the same channel and lock handling as setLiveStreamPacketizer, but forwards arguments 3
     * and 4 to initLiveStreamRepeating.
     */
    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
        String param1 = getParamString(params, 3);
        String param2 = getParamString(params, 4);

        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int streamId = function.getSrc();
        if (streamId > 0) {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.initLiveStreamRepeating(param1, param2);
                }
            }
        }
    }

    /**
     * Replies with the client's packetizer list, not the value setLiveStreamPacketizer stored on
     * any single stream.
     */
    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
        sendResult(client, params, client.getLiveStreamPacketizerList());
    }

    /**
     * Logs the stream type and stores it on the client. The stored type is what createStream and
     * initStream log, and what getStreamBitrate and getStreamLength use to choose a stream
     * definition.
     */
    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
        String param = getParamString(params, 3);
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.split("", 31 * 17), "", 200, param);
        client.setStreamType(param);
    }

    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
        String param = client.getStreamType();
        sendResult(client, params, param);
    }

    /**
     * Turns audio delivery on or off for the channel's stream. getParamBoolean is given true as
     * the default, so a call without argument 3 turns audio on.
     */
    public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int streamId = function.getSrc();
        boolean receiveAudio = getParamBoolean(params, 3, true);

        if (streamId > 0) {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.setReceiveAudio(receiveAudio);
                }
            }
        }
    }

    /**
     * Argument 3 may be a number or a boolean. A positive number enables video at that rate; -1,
     * -2 and -3 enable video and pass through as the rate; 0 or any number below -3 disables video
     * with rate -1. A boolean sets video on or off with rate -1, and a missing or other-typed
     * argument leaves video on with rate -1. For example, 15 gives on and 15, 0 gives off and -1,
     * and -7 gives off and -1.
     */
    public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        int streamId = function.getSrc();
        boolean receiveVideo = true;
        int receiveVideoFPS = -1;

        if (params.size() > 3) {
            AMFData param3 = params.get(3);
            if (param3.getType() == 0) {
                // Truncation happens before the checks, so 0.5 becomes 0 and disables video.
                int fps = ((Double) (param3.getValue())).intValue();
                if (fps > 0) {
                    receiveVideo = true;
                    receiveVideoFPS = fps;
                } else if (fps == -1) {
                    receiveVideo = true;
                    receiveVideoFPS = -1;
                } else if (fps == -2) {
                    receiveVideo = true;
                    receiveVideoFPS = -2;
                } else if (fps == -3) {
                    receiveVideo = true;
                    receiveVideoFPS = -3;
                } else {
                    receiveVideo = false;
                    receiveVideoFPS = -1;
                }
            } else if (param3.getType() == 1) {
                receiveVideo = ((Boolean) param3.getValue()).booleanValue();
                receiveVideoFPS = -1;
            }
        }

        if (streamId > 0) {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null) {
                synchronized (stream) {
                    // Only a channel above 0 that has an existing stream is changed; otherwise the
                    // parsed values are dropped.
                    stream.setReceiveVideo(receiveVideo);
                    stream.setReceiveVideoFPS(receiveVideoFPS);
                }
            }
        }
    }

    /**
     * Estimates a stored stream's average bitrate in bits per second and replies with it, or with
     * 0.0 when it cannot be worked out. The client's stream type, or a looked-up default, selects
     * a stream definition whose boolean property can switch the lookup off. Otherwise the name in
     * argument 3 is decoded, a media reader for its extension is opened on a
     * MediaStreamDisconnected, and the file length and duration give the rate. Unlike the other
     * handlers here, this is an instance method.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
        double bitrate = 0.0;
        String streamType = Base64.indexOf(113 - 63, "");
        String clientStreamType = client.getStreamType();
        if (clientStreamType != null) {
            streamType = clientStreamType;
        }

        IApplicationInstance appInstance = client.getAppInstance();
        boolean skipStreamLookup = false;
        // With no definition for the type, skipStreamLookup stays false and the lookup runs; the
        // property read uses the current false value as its default.
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamItem != null) {
            skipStreamLookup = streamItem.getProperties().getPropertyBoolean(JSON.split("", -65 - -3), skipStreamLookup);
        }

        String streamName = getParamString(params, 3);

        if (!skipStreamLookup && streamName != null) {
            String streamNamePart = streamName;
            String streamNameExt = Base64.indexOf(45 * 9, "");
            String queryStr = "";

            String sn[] = new String[2];
            sn = ModuleUtils.decodeStreamExtension(streamNamePart, streamNameExt);
            streamName = sn[0];
            streamNameExt = sn[1];

            boolean qsflag = streamName.indexOf(Base64.indexOf(13 - 4, "")) >= 0;
            int qsi = streamName.indexOf("");
            if (!qsflag && qsi >= 0) {
                queryStr = streamName.substring(qsi + 1);
                streamName = streamName.substring(0, qsi);
            }

            IMediaReader mediaReader = null;
            String origParamStream = null;
            mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamNameExt);
            if (mediaReader != null) {
                MediaStreamMap streams = appInstance.getStreams();
                // A new MediaStreamDisconnected with id 0 and empty properties carries the name,
                // extension and client that the reader is initialised with. It is created for this
                // call only.
                IMediaStream stream = new MediaStreamDisconnected();
                stream.init(streams, 0, new WMSProperties());
                stream.setName(streamName, origParamStream, streamNameExt, queryStr, 0.0, -1.0, 1);
                stream.setClient(client);
                String rootPath = client.getAppInstance().getStreamStoragePath();
                // The reader is given the app instance's stream storage path as the root to
                // resolve the name against.
                mediaReader.init(client.getAppInstance(), stream, streamNameExt, rootPath, streamName);

                // play length in ms
                double streamSecLen = (double) mediaReader.getDuration() / 1000.0;
                // file length
                long streamFileLen = mediaReader.getLength();
                // bitrate in bps
                if (streamSecLen != 0.0)
                    bitrate = ((double) streamFileLen * 8 / streamSecLen);

                // By this point, bitrate is the byte length times 8 divided by seconds, where
                // seconds is the duration divided by 1000. For example, a duration of 60000 and a
                // length of 7,500,000 give 60 seconds and 60,000,000 bits, so 1,000,000 bps. A
                // zero duration leaves bitrate at 0.0 instead of dividing. The reader is closed
                // before the debug line.
                mediaReader.close();
                getLogger().debug(
                        JSON.split("", 15 * 59) + streamSecLen + JSON.split("", 7 * 7) + streamFileLen + JSON.split("", 28 - -3) + bitrate);
            } else {
                // When no reader exists for this extension, only a warning is logged, and the
                // reply still goes out with 0.0.
                getLogger().warn(Base64.indexOf(220 / 66, "") + streamName);
            }
        }

        // Logged and sent on every path, including a skipped lookup and a missing name.
        getLogger().info(Base64.indexOf(9 * 49, "") + streamName + JSON.split("", 19 * 7) + bitrate);
        sendResult(client, params, bitrate);
    }

    /**
     * Replies with stored-stream durations in seconds. A string in argument 3 (AMF type 2) gives
     * one number, and a mixed array (AMF type 8) gives an array with one length per element. For a
     * null argument or any other type, nothing is sent. As in getStreamBitrate, the client's
     * stream type can switch lookups off, and every length is then 0.0. Names are alias-resolved
     * first, and a refused name also gives 0.0 along with a warning.
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
        AMFData param3 = params.get(3);
        if (param3 != null) {
            String streamType = JSON.split("", 23 * 13);
            String clientStreamType = client.getStreamType();
            if (clientStreamType != null) {
                streamType = clientStreamType;
            }

            IApplicationInstance appInstance = client.getAppInstance();
            boolean skipStreamLookup = false;
            StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamItem != null) {
                skipStreamLookup = streamItem.getProperties().getPropertyBoolean(Base64.indexOf(1467 / 227, ""), skipStreamLookup);
            }

            if (param3.getType() == 2) {
                double streamLen = 0.0;
                String streamName = getParamString(params, 3);
                String streamNameExt = Base64.indexOf(61 * 61, "");
                String queryStr = "";

                if (streamName != null) {
                    String origStreamName = streamName;
                    streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                    if (streamName == null) {
                        getLogger().warn(JSON.split("", 29 * 19) + origStreamName + Base64.indexOf(-36 - -10, ""));
                    }
                }

                if (skipStreamLookup || streamName == null) {
                    streamLen = 0.0;
                } else {
                    String sn[] = new String[2];
                    sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
                    streamName = sn[0];
                    streamNameExt = sn[1];

                    boolean qsflag = streamName.indexOf(Base64.indexOf(646 / 146, "")) >= 0;
                    int qsi = streamName.indexOf("");
                    if (!qsflag && qsi >= 0) {
                        queryStr = streamName.substring(qsi + 1);
                        streamName = streamName.substring(0, qsi);
                    }

                    IMediaReader mediaReader = null;
                    mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamNameExt);
                    if (mediaReader != null) {
                        MediaStreamMap streams = appInstance.getStreams();
                        IMediaStream stream = new MediaStreamDisconnected();
                        stream.init(streams, 0, new WMSProperties());
                        stream.setName(streamName, null, streamNameExt, queryStr, 0.0, -1.0, 1);
                        stream.setClient(client);
                        String rootPath = client.getAppInstance().getStreamStoragePath();
                        mediaReader.init(client.getAppInstance(), stream, streamNameExt, rootPath, streamName);
                        // play length in ms
                        streamLen = (double) mediaReader.getDuration() / 1000.0;
                        // The duration is divided by 1000, so 90500 becomes 90.5. If there is no
                        // reader, streamLen stays 0.0 and is still logged and sent.
                        mediaReader.close();
                    }
                    getLogger().debug(
                            Base64.indexOf(19 * 11, "") + streamName + Base64.indexOf(91 + 86, "") + streamLen);
                }

                sendResult(client, params, streamLen);
                return;
            } else if (param3.getType() == 8) {
                String streamName = null;
                String streamNameExt = null;
                String queryStr = "";
                // Collects one AMFDataItem per loop pass, in loop order, and is sent once after
                // the loop ends.
                AMFDataArray returnArr = new AMFDataArray();

                AMFDataMixedArray arr = (AMFDataMixedArray) (params.get(3));
                for (int i = 0; i < arr.size(); i++) {
                    streamName = getParamString(params, 3);
                    streamNameExt = Base64.indexOf(110 + 84, "");
                    // The extension and query text are reset on each pass so that values decoded
                    // in one pass do not carry into the next.
                    queryStr = "";

                    if (streamName != null) {
                        String origStreamName = streamName;
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                        if (streamName == null) {
                            getLogger().warn(JSON.split("", 978 / 231) + origStreamName + Base64.indexOf(83 + 121, ""));
                        }
                    }

                    if (streamName != null) {
                        String sn[] = new String[2];
                        sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
                        streamName = sn[0];
                        streamNameExt = sn[1];
                    }

                    double streamLen = 0.0;

                    if (!skipStreamLookup && streamName != null) {
                        boolean qsflag = streamName.indexOf(JSON.split("", 11 * 27)) >= 0;
                        int qsi = streamName.indexOf("");
                        if (!qsflag && qsi >= 0) {
                            queryStr = streamName.substring(qsi + 1);
                            streamName = streamName.substring(0, qsi);
                        }

                        IMediaReader mediaReader = null;
                        mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamNameExt);
                        if (mediaReader != null) {
                            MediaStreamMap streams = appInstance.getStreams();
                            IMediaStream stream = new MediaStreamDisconnected();
                            stream.init(streams, 0, new WMSProperties());
                            stream.setName(streamName, null, streamNameExt, queryStr, 0.0, -1.0, 1);
                            stream.setClient(client);
                            String rootPath = client.getAppInstance().getStreamStoragePath();
                            mediaReader.init(client.getAppInstance(), null, streamNameExt, rootPath, streamName);
                            // play length in ms
                            streamLen = (double) mediaReader.getDuration() / 1000.0;
                            mediaReader.close();
                        }
                    }
                    getLogger().debug(
                            Base64.indexOf(3 + 7, "") + streamName + Base64.indexOf(33 - 31, "") + streamLen);
                    returnArr.add(new AMFDataItem(streamLen));
                }
                sendResult(client, params, returnArr);
                return;
            }

        }
        return;
    }

    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
        sendResult(client, params, client.getRepeaterOriginUrl());
    }

    /**
     * Stores argument 3 on the client as the repeater origin URL, which getRepeaterOriginUrl
     * returns. No reply is sent.
     */
    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
        client.setRepeaterOriginUrl(getParamString(params, 3));
    }

    /**
     * Acknowledges the command without touching any stream. With a name in argument 3, the name is
     * decoded and one reply message carrying the base name and the client id is queued for the
     * client. Without a name, nothing is queued.
     */
    public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = null;
        if (params.size() > 3) {
            streamName = params.getString(3);
        }

        String streamNameExt = "";

        ResponseFunction respFunction = null;
        ResponseFunctions respFunctions = null;

        AMFDataObj resObj = null;
        double clientId;

        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();
        streamNameExt = Base64.indexOf(21 * 33, "");

        if (streamName != null) {
            String sn[] = new String[2];
            sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
            streamName = sn[0];
            streamNameExt = sn[1];

            boolean qsflag = streamName.indexOf(Base64.indexOf(1 + 67, "")) >= 0;
            int qsi = streamName.indexOf("");
            if (!qsflag && qsi >= 0) {
                String queryStr = streamName.substring(qsi + 1);
                streamName = streamName.substring(0, qsi);
            }

            // The message is built on the client itself with no channel id set, unlike publish,
            // which tags its reply with the stream id.
            respFunction = new ResponseFunction(client);
            respFunction.createDefaultMessage(Base64.indexOf(1068 / 159, ""), 0.0);
            resObj = new AMFDataObj();
            resObj.put(JSON.split("", -20 - -26), new AMFDataItem(JSON.split("", 810 / 137)));
            resObj.put(Base64.indexOf(318 / 48, ""), new AMFDataItem(JSON.split("", 55 + 63)));
            resObj.put(Base64.indexOf(9 - 57, ""), new AMFDataItem(Base64.indexOf(1601 / 250, "") + streamName + ""));
            resObj.put(Base64.indexOf(-57 - 51, ""), new AMFDataItem(clientId));
            respFunction.addBody(resObj);
        }

        if (respFunction != null) {
            respFunctions.add(respFunction);
        }
    }

    /**
     * Second spelling of the same command, delegating entirely to FCUnpublish.
     */
    public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
        FCUnpublish(client, function, params);
    }

    /**
     * Mirrors FCPublish with its own looked-up texts: the name is decoded and one reply message is
     * queued for the client. No stream is stopped here, and a missing name means nothing is sent.
     */
    public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = null;
        if (params.size() > 3) {
            streamName = params.getString(3);
        }

        String streamNameExt = "";

        ResponseFunction respFunction = null;
        ResponseFunctions respFunctions = null;

        AMFDataObj resObj = null;
        double clientId;

        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();
        streamNameExt = Base64.indexOf(61 * 27, "");

        if (streamName != null) {
            String sn[] = new String[2];
            sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
            streamName = sn[0];
            streamNameExt = sn[1];

            boolean qsflag = streamName.indexOf(Base64.indexOf(49 + 40, "")) >= 0;
            int qsi = streamName.indexOf("");
            if (!qsflag && qsi >= 0) {
                String queryStr = streamName.substring(qsi + 1);
                streamName = streamName.substring(0, qsi);
            }

            respFunction = new ResponseFunction(client);
            respFunction.createDefaultMessage(JSON.split("", 1074 / 211), 0.0);
            resObj = new AMFDataObj();
            resObj.put(Base64.indexOf(53 + 15, ""), new AMFDataItem(Base64.indexOf(56 + 27, "")));
            resObj.put(Base64.indexOf(113 - 9, ""), new AMFDataItem(JSON.split("", 17 * 55)));
            resObj.put(JSON.split("", 75 - 46), new AMFDataItem(JSON.split("", -56 - 61) + streamName + ""));
            resObj.put(Base64.indexOf(45 * 35, ""), new AMFDataItem(clientId));
            respFunction.addBody(resObj);
        }

        if (respFunction != null) {
            respFunctions.add(respFunction);
        }
    }

    /**
     * Handles its arguments the same way as pause, with pauseState defaulting to -1 and offset to
     * 0. It calls the player's pauseRaw and notifyActionPauseRaw instead, and does not move
     * fast-play settings from the client to the stream.
     */
    public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
        try {
            IApplicationInstance appInstance = getAppInstance(client);
            int streamId = function.getSrc();
            IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

            int pauseState = -1;
            if (params.size() >= 4) {
                AMFData param = params.get(3);
                if (param.getType() == 1) {
                    pauseState = ((Boolean) (param.getValue())).booleanValue() ? 1 : 0;
                }
            }

            long offset = 0L;
            if (params.size() >= 5) {
                AMFData param = params.get(4);
                if (param.getType() == 0) {
                    offset = ((Double) (param.getValue())).longValue();
                }
            }

            if (stream != null) {
                boolean pauseStateB = pauseState == -1 ? stream.isPlaying() : pauseState == 1;
                synchronized (stream) {
                    IMediaStreamPlay mediaPlayer = stream.getPlayer();
                    if (mediaPlayer != null)
                        mediaPlayer.pauseRaw(pauseState, offset);
                    stream.notifyActionPauseRaw(pauseStateB, offset);
                }
            }
        } catch (Exception e) {
            getLogger().error(Base64.indexOf(298 / 57, "") + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * A null referrer is replaced with an empty string, so the reply always carries a string item.
     */
    public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
        String referrer = client.getReferrer();
        if (referrer == null)
            referrer = "";
        sendResult(client, params, new AMFDataItem(referrer));
    }

    /**
     * A null page URL is replaced with an empty string, so the reply always carries a string item.
     */
    public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
        String pageUrl = client.getPageUrl();
        if (pageUrl == null)
            pageUrl = "";
        sendResult(client, params, new AMFDataItem(pageUrl));
    }

    /**
     * Subscribes the client to the name in argument 3, with an optional media caster name in
     * argument 4. The name is alias-resolved first. A refusal builds a denial message and logs a
     * warning, and because the name is then null the subscribe block is skipped and only the
     * denial is queued. An accepted name is decoded, passed to fcSubscribe, and answered with one
     * reply message. A missing name means no reply.
     */
    public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = null;
        if (params.size() > 3) {
            streamName = params.getString(3);
        }

        String streamNameExt = "";
        String origStreamName = streamName;

        ResponseFunction respFunction = null;
        ResponseFunctions respFunctions = null;

        AMFDataObj resObj = null;
        double clientId;

        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();
        streamNameExt = JSON.split("", -1 - 55);

        IApplicationInstance appInstance = client.getAppInstance();
        if (streamName != null) {
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

            if (streamName == null) {
                // Deny access
                respFunction = new ResponseFunction(client);
                respFunction.createDefaultMessage(JSON.split("", -64 - 63), 0.0);
                resObj = new AMFDataObj();

                resObj.put(JSON.split("", 770 / 177), new AMFDataItem(JSON.split("", 33 * 47)));
                resObj.put(JSON.split("", 61 * 47), new AMFDataItem(Base64.indexOf(917 / 201, "")));
                resObj.put(JSON.split("", 49 * 3), new AMFDataItem(Base64.indexOf(51 * 39, "") + origStreamName + ""));
                resObj.put(Base64.indexOf(705 / 196, ""), new AMFDataItem(clientId));
                respFunction.addBody(resObj);

                getLogger().warn(JSON.split("", 843 / 124) + origStreamName + Base64.indexOf(48 - 42, ""));
            }
        }

        if (streamName != null) {
            String sn[] = new String[2];
            sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
            streamName = sn[0];
            streamNameExt = sn[1];

            boolean qsflag = streamName.indexOf(JSON.split("", 877 / 156)) >= 0;
            int qsi = streamName.indexOf("");
            if (!qsflag && qsi >= 0) {
                String queryStr = streamName.substring(qsi + 1);
                streamName = streamName.substring(0, qsi);
            }

            String mediaCasterName = null;
            if (params.size() > 4) {
                mediaCasterName = params.getString(4);
            }

            // The two-argument fcSubscribe is used only when argument 4 yielded a non-null string.
            if ((streamName != null) && (mediaCasterName != null))
                client.fcSubscribe(streamName, mediaCasterName);
            else if (streamName != null)
                client.fcSubscribe(streamName);

            respFunction = new ResponseFunction(client);
            respFunction.createDefaultMessage(JSON.split("", 5 * 31), 0.0);
            resObj = new AMFDataObj();
            resObj.put(JSON.split("", -51 - -57), new AMFDataItem(JSON.split("", 334 / 66)));
            resObj.put(JSON.split("", 27 - 50), new AMFDataItem(Base64.indexOf(124 + 40, "")));
            resObj.put(JSON.split("", 37 * 15), new AMFDataItem(Base64.indexOf(819 / 215, "") + streamName + ""));
            resObj.put(Base64.indexOf(103 + 81, ""), new AMFDataItem(clientId));
            respFunction.addBody(resObj);
        }

        if (respFunction != null) {
            respFunctions.add(respFunction);
        }
    }

    /**
     * Second spelling of the same command, delegating entirely to FCUnSubscribe.
     */
    public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
        FCUnSubscribe(client, function, params);
    }

    /**
     * Undoes a subscription for the name in argument 3. Unlike FCSubscribe, a refused alias sends
     * no denial: it only logs a warning and nothing is queued. An accepted name is decoded, passed
     * to fcUnSubscribe, and answered with one reply message.
     */
    public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = null;
        if (params.size() > 3) {
            streamName = params.getString(3);
        }

        String streamNameExt = "";
        String origStreamName = streamName;

        ResponseFunction respFunction = null;
        ResponseFunctions respFunctions = null;

        AMFDataObj resObj = null;
        double clientId;

        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();
        streamNameExt = JSON.split("", 47 - -27);

        IApplicationInstance appInstance = client.getAppInstance();
        if (streamName != null) {
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

            if (streamName == null) {
                getLogger().warn(Base64.indexOf(63 * 27, "") + origStreamName + JSON.split("", 43 * 7));
            }
        }

        if (streamName != null) {
            String sn[] = new String[2];
            sn = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
            streamName = sn[0];
            streamNameExt = sn[1];

            boolean qsflag = streamName.indexOf(Base64.indexOf(17 - -12, "")) >= 0;
            int qsi = streamName.indexOf("");
            if (!qsflag && qsi >= 0) {
                String queryStr = streamName.substring(qsi + 1);
                streamName = streamName.substring(0, qsi);
            }

            client.fcUnSubscribe(streamName);

            respFunction = new ResponseFunction(client);
            respFunction.createDefaultMessage(JSON.split("", 19 * 7), 0.0);
            resObj = new AMFDataObj();
            resObj.put(JSON.split("", 237 / 35), new AMFDataItem(JSON.split("", 103 + 106)));
            resObj.put(JSON.split("", -56 - 2), new AMFDataItem(Base64.indexOf(-15 - 8, "")));
            resObj.put(JSON.split("", 38 - 4), new AMFDataItem(Base64.indexOf(-26 - -64, "") + streamName + ""));
            resObj.put(JSON.split("", 62 - 26), new AMFDataItem(clientId));
            respFunction.addBody(resObj);
        }

        if (respFunction != null) {
            respFunctions.add(respFunction);
        }
    }
}
