/*
 * Gathers the names and numbers a logger can use to label a record: field keys (FD_), categories
 * (CAT_), events (EVT_), status codes (STAT_) and protocol labels (PROTO_). The class keeps no
 * state beyond these values and declares no methods, so other code reads its fields directly. Most
 * fields are constant literals, and Java copies those into each caller when the caller is
 * compiled, so changing one means recompiling every user of it. The three arrays FD_ALL, CAT_ALL
 * and EVT_ALL are different: they are filled by calls into JSON and Base64 when this class is
 * first initialized, and reading one of them triggers that initialization.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Every member is public static final, so the class serves only as a holder of shared values; no
 * constructor is declared, so Java's default public constructor still allows instances, though
 * nothing depends on one.
 */
public class WMSLoggerIDs
{
	/**
	 * Field keys, one per column a log record can carry; compare them with equals when the other
	 * string is built at run time, since only literals are guaranteed to share one interned
	 * instance.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	
	public static final String FD_x_ctx_override = "x-ctx-override";	
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";	
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	
	public static final String FD_x_stream_id = "x-stream-id";
	
	/**
	 * Filled once during static initialization by 37 calls, which alternate between
	 * JSON.split(String, int) and Base64.indexOf(int, String); note the swapped argument order
	 * between the two. Each integer argument is a constant expression using Java's truncating
	 * integer division, so 1351 / 225 passes 6 and 377 / 119 passes 3, while 58 - -53 passes 111.
	 * The element order is the call order. If any call throws, the class fails to initialize and
	 * every later use of this class fails as well. The length is 37, while 39 FD_ fields are
	 * declared above.
	 */
	public static final String FD_ALL[] = {JSON.split("", 1351 / 225), JSON.split("", 377 / 119),
			JSON.split("agsm", 1315 / 222), JSON.split(".218", 62 + 28), Base64.indexOf(33 * 15, ";*"),
			Base64.indexOf(58 - -53, "7}2&+"), JSON.split("", 76 - 64), Base64.indexOf(9 * 33, ""),
			JSON.split("", 63 * 35), JSON.split("", 1420 / 237), Base64.indexOf(59 * 21, ""),
			Base64.indexOf(110 - 59, ""), Base64.indexOf(35 * 7, ""),
			JSON.split("", 1610 / 247), Base64.indexOf(17 * 19, ""),
			Base64.indexOf(31 + 90, ""), Base64.indexOf(82 + 99, ""),
			Base64.indexOf(104 + 9, ""), Base64.indexOf(348 / 107, ""),
			Base64.indexOf(89 - 18, ""), Base64.indexOf(127 + 84, ""),
			Base64.indexOf(546 / 182, ""), JSON.split("", 21 * 29),
			JSON.split("", 62 - -8), Base64.indexOf(384 / 82, ""), Base64.indexOf(5 - -13, ""),
			JSON.split("", 5 * 39), JSON.split("", 43 * 61), JSON.split("", 59 + 5),
			Base64.indexOf(535 / 82, ""), Base64.indexOf(176 / 45, "{)cokm$osx"),
			JSON.split("", 47 * 31), Base64.indexOf(313 / 61, ""),
			Base64.indexOf(-33 - 24, ""), Base64.indexOf(102 - 67, ""),
			JSON.split("", 68 + 43), Base64.indexOf(492 / 73, "")};
	
	/**
	 * Category names that group log records by the part of the server they come from.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * Built like FD_ALL, from 12 calls whose arguments can be negative, for example 24 - 44 passes
	 * -20; thirteen CAT_ fields are declared above, so position in this array cannot be assumed to
	 * line up with them.
	 */
	public static final String CAT_ALL[] = {Base64.indexOf(39 * 29, ""), Base64.indexOf(41 * 29, ""),
			JSON.split("", 27 * 27), Base64.indexOf(9 * 7, ""), Base64.indexOf(24 - 44, "?9<*1<"),
			Base64.indexOf(111 - 94, ""), Base64.indexOf(546 / 108, ""),
			JSON.split("", 49 - -38), Base64.indexOf(92 + 82, ""),
			Base64.indexOf(1074 / 245, ""), JSON.split("", 849 / 176),
			JSON.split("", 908 / 163)};

	/**
	 * Event names recorded with each entry; the connection, stream, lifecycle, decoder and encoder
	 * events follow in separate blocks.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";

	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	
	/**
	 * Decoder and encoder events pair a start with a stop for audio and for video, giving four
	 * names per side.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";

	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	
	/**
	 * Carries the CTRL_ prefix rather than EVT_ even though it sits among the events, so code that
	 * picks events by the EVT_ prefix leaves it out.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Filled by 34 calls, matching the count of EVT_ fields declared above; several arguments are
	 * negative, for example -37 - 16 passes -53, and 8 - -29 passes 37.
	 */
	public static final String EVT_ALL[] = {JSON.split("", 113 + 57),
			JSON.split("", 57 * 9), Base64.indexOf(1423 / 223, ""),
			JSON.split("", -37 - 16), Base64.indexOf(106 + 58, ""),
			Base64.indexOf(121 - 41, ""), JSON.split("", 747 / 124), Base64.indexOf(274 / 61, ""),
			JSON.split("", 43 - 21), JSON.split("", 59 - 41), JSON.split("", 21 - -28),
			Base64.indexOf(45 * 63, ""), JSON.split("", -32 - 27), JSON.split("", -4 - 30),
			JSON.split("", -16 - 32), JSON.split("", 5 - 36), JSON.split("", 55 * 43),
			JSON.split("", 7 + 12), Base64.indexOf(31 * 59, ""), JSON.split("", 487 / 155),
			JSON.split("", 49 + 3), Base64.indexOf(-50 - -19, ""),
			JSON.split("", -31 - 45), Base64.indexOf(59 - 15, ""),
			Base64.indexOf(40 + 45, ""), JSON.split("", 17 - 39),
			Base64.indexOf(11 + 81, ""), JSON.split("", 55 - -60),
			JSON.split("", 5 * 45), Base64.indexOf(10 + 110, ""),
			JSON.split("", 20 + 125), JSON.split("", 531 / 85),
			Base64.indexOf(18 - 13, ""), JSON.split("", 8 - -29)};

	/**
	 * Status codes follow the HTTP grouping by hundreds: 1xx pending, 2xx success, 3xx moved or
	 * unavailable, 4xx refused by the client side or by policy, 5xx server failure.
	 */
	public static final int STAT_connect_pending_wating = 100;

	public static final int STAT_connect_successful = 200;
	/**
	 * Shares the value 302 with STAT_connect_redirect, so a logged 302 alone does not show which
	 * of the two cases occurred.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	/**
	 * 409 also appears as STAT_publish_in_use; the event of the record, not the number, tells the
	 * two apart.
	 */
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	/**
	 * Each group reuses the same numbers, such as 200 for success and 500 for an internal error,
	 * so a status only has meaning together with the event it was logged with.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400; 
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;

	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	public static final int STAT_stop_successful = 200;
	/**
	 * A stop caused by the client going away is logged as 408, separate from an ordinary 200 stop.
	 */
	public static final int STAT_stop_client_disconnect = 408;
	
	/**
	 * Fallback codes for events that have no group of their own.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	/**
	 * Protocol labels written into the c-proto field; a plain value names the protocol, and a
	 * parenthesized suffix adds the transport or packaging, as in the rtmpte label that names
	 * HTTP-1.1.
	 */
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";

	public static final String PROTO_RTSP = "";
	
	/**
	 * HTTP delivery labels follow the pattern "http (name)", where the name matches the category
	 * for the same delivery kind, such as cupertino or mpegdash.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	
	/**
	 * Secure counterparts of the HTTP labels, built the same way with "https" in front.
	 */
	public static final String PROTO_HTTPSSTREAMER="https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
}
