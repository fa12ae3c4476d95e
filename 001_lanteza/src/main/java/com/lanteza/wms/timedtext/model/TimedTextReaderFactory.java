package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory {
	private static final Class<TimedTextReaderFactory> loggerClass = TimedTextReaderFactory.class;

	/**
	 * 
	 * @param appInstance
	 *            The instance of an IApplicationInstance
	 * @param mediaReaderItem
	 *            The instance of the media reader item for the timed text file
	 * @param basePath
	 *            The base path of the timed text file
	 * @param mediaName
	 *            The timed text media name
	 * @param mediaReaderName
	 *            The name of the media reader used by the timed text file
	 * @return An instance of the ITimedTextReader
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath,
			String mediaName, String mediaReaderName) {
		ITimedTextReader timedTextReader = null;

		if (appInstance != null && mediaReaderItem != null) {
			// use the factory method to create the timed text reader
			timedTextReader = createReader(appInstance, mediaReaderItem);
			// make sure we can create the track
			if (timedTextReader != null) {
				// then create a disconnected stream for the text track
				MediaStreamMap streamMap = appInstance.getStreams();
				IMediaStream _stream = new MediaStreamDisconnected();
				_stream.init(streamMap, 0, new WMSProperties());
				_stream.setName(mediaName, null, mediaReaderName, null, 0.0, -1.0, 1);
				// and associate the timed text reader with this stream
				// passing along the location of the file to read from

				timedTextReader.init(appInstance, _stream, mediaReaderName, basePath, mediaName);

			}
		}

		return timedTextReader;
	}

	/**
	 * 
	 * @param appInstance
	 *            The instance of an IApplicationInstance
	 * @param basePath
	 *            The base path of the timed text file
	 * @param mediaName
	 *            The timed text media name
	 * @param mediaReaderName
	 *            The name of the media reader used by the timed text file
	 * @return An instance of the ITimedTextReader
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String mediaReaderName) {

		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		// otherwise retrieve the associated media reader item for the text
		// track
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(mediaReaderName);

		return TimedTextReaderFactory.getInstance(appInstance, mediaReaderItem, basePath, mediaName, mediaReaderName);
	}

	/**
	 * The factory method for creating the timed text reader.
	 * 
	 * @param appInstance
	 *            The instance of an IApplicationInstance
	 * @param mediaReaderItem
	 *            The instance of MediaReaderItem associated with the timed text
	 *            file
	 * @return An instance of the ITimedTextReader
	 */

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem) {
		ITimedTextReader trackReader = null;

		try {

			if (mediaReaderItem == null) {
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 112+21) + mediaReaderItem);
				return trackReader;
			}

			Class<?> trackReaderClass = Class.forName(mediaReaderItem.getBaseClass());

			/*
			 * Create an instance of the class
			 */
			trackReader = (ITimedTextReader) trackReaderClass.newInstance();

			if (trackReader != null) {
				// Make sure this instanced the proper class
				if (!(trackReader instanceof ITimedTextReader)) {
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("",169/32) + trackReaderClass + Base64.indexOf(-27-39, ""));
					return null;
				}

				/*
				 * Setup a properties object to be used for the handler
				 */
				WMSProperties props = new WMSProperties();
				// first duplicate all the properties from the MediaReaderItem
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);

				// then apply the application's media reader properties
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

				// associate the reader item
				trackReader.setMediaReaderItem(mediaReaderItem);
				// Store the properties in the handler
				trackReader.setProperties(props);
			} else {
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("",14-7) + trackReaderClass + JSON.split("",-54 - -52));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(53*31, "") + e.toString());
		}
		return trackReader;
	}

}
