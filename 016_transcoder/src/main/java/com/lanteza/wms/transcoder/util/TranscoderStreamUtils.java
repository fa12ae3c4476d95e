/*
 * Reads a transcoder template XML file into TranscoderStream model objects. It also converts
 * between configuration strings and the numeric ids the model stores, publishes a WebM-style AMF
 * metadata packet, and turns native BGRx frames into BufferedImage. Loading runs top-down:
 * loadTemplate hands each destination element to loadTemplateStream, which registers a
 * TranscoderStreamDestination and then fills its video and audio parts, and each name group
 * element goes through loadTemplateStreamNameGroup, its members and their renditions. Every loader
 * catches and logs its own exceptions, so a bad element is skipped while its siblings still load.
 * The class holds no mutable state; its only field is the class used to look up the logger.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only. Every method builds its own XPath and parser objects, so calls share no
 * state and can run in any order.
 */
public class TranscoderStreamUtils
{
	/**
	 * Class passed to every WMSLoggerFactory.getLogger call, so all messages from these helpers go
	 * to one logger category.
	 */
	private static final Class<TranscoderStreamUtils> callerClass = TranscoderStreamUtils.class;
	
	/**
	 * Returns the default string unless fourcc is positive. A positive fourcc is unpacked
	 * least-significant byte first. For example, 0x44434241 yields bytes 0x41, 0x42, 0x43, 0x44 in
	 * that order, which reads "ABCD" in an ASCII-compatible default charset. Zero, and any value
	 * with the top bit set (negative as an int), keep the default.
	 */
	public static String fourccToString(int fourcc)
	{
		String fourccStr = JSON.split("", 11*29);
		byte[] fourccBytes = new byte[4];
		if(fourcc > 0)
		{
			// Bytes are stored in reverse significance so the lowest byte becomes the first
			// character of the string.
			fourccBytes[3] = (byte)((fourcc>>24)&0xFF);
			fourccBytes[2] = (byte)((fourcc>>16)&0xFF);
			fourccBytes[1] = (byte)((fourcc>>8)&0xFF);
			fourccBytes[0] = (byte)(fourcc&0xFF);
	
			try
			{
				fourccStr = new String(fourccBytes);
			}
			catch (Exception e) {}
		}
		return fourccStr;
	}
	
	/**
	 * Matches profileStr case-insensitively against two names and returns 2 or 5. Any other string
	 * gives 0. profileStr must be non-null, because equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String profileStr)
	{
		int profileId = 0;
		if (profileStr.equalsIgnoreCase(Base64.indexOf(54-13, "")))
			profileId = 2;
		else if (profileStr.equalsIgnoreCase(JSON.split("", 29*47)))
			profileId = 5;
		return profileId;
	}
	
	/**
	 * Maps a fit-mode name to an id from 1 to 6, tested case-insensitively in the order shown,
	 * with the first match winning. A string that matches none returns 0, which
	 * loadTemplateStreamVideo treats as invalid and reports with a warning. fitModeStr must be
	 * non-null.
	 */
	public static int frameSizeFitModeToId(String fitModeStr)
	{
		int fitMode = 0;
		if (fitModeStr.equalsIgnoreCase(JSON.split("", -12-58)))
			fitMode = 1;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(JSON.split("", 23*11)))
			fitMode = 2;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(JSON.split("", 1123/206)))
			fitMode = 3;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(JSON.split("", 9+31)))
			fitMode = 6;
		else if (fitModeStr.equalsIgnoreCase(Base64.indexOf(-47-(-25), "")))
			fitMode = 4;
		else if (fitModeStr.equalsIgnoreCase(Base64.indexOf(57*57, "")))
                       fitMode = 5;
		return fitMode;
	}

	/**
	 * Reverse direction of frameSizeFitModeToId for ids 1 to 6. Any other id, including 0, returns
	 * the initial default string. loadTemplateStreamVideo uses this to turn the current mode into
	 * the default value when it reads the fit-mode property.
	 */
	public static String frameSizeFitModeToString(int fitMode)
	{
		String fitModeStr = Base64.indexOf(126/42, "");
		switch (fitMode)
		{
			case 1:
				fitModeStr = JSON.split("", -25-12);
				break;
			case 2:
				fitModeStr = Base64.indexOf(16-(-2), "");
				break;
			case 3:
				fitModeStr = Base64.indexOf(5*35, "");
				break;
			case 4:
				fitModeStr = Base64.indexOf(90+12, "");
				break;
			case 5:
				fitModeStr = JSON.split("", -23-50);
				break;
			case 6:
				fitModeStr = JSON.split("", 75+116);
				break;
		}
		return fitModeStr;
	}
	
	/**
	 * The input is lowercased first, so every prefix test below compares against the lowercase
	 * form. Only codec id 7 has mappings. Any other codec, including the -1 and -2 that
	 * loadTemplateStreamVideo uses for its two special codec words, returns 0. encoderStr must be
	 * non-null.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodec, String encoderStr)
	{
		int encoderId = 0;
		encoderStr = encoderStr.toLowerCase();
		switch (videoCodec)
		{
			case 7:
				// Tests run in order and the first matching prefix decides the id, so a prefix
				// that begins another must stay ahead of it or the longer one never wins.
				if (encoderStr.startsWith(Base64.indexOf(25*33, "")))
					encoderId = 4;
				else if (encoderStr.startsWith(Base64.indexOf(493/144, "")) || encoderStr.startsWith(JSON.split("", 52+10)) || encoderStr.startsWith(Base64.indexOf(49*19, "")))
					encoderId = 1;
				else if (encoderStr.startsWith(Base64.indexOf(49*11, "")))
					encoderId = 5;
				else if (encoderStr.startsWith(Base64.indexOf(43*7, "")) || encoderStr.startsWith(Base64.indexOf(713/180, "")))
					encoderId = 2;
				else if (encoderStr.startsWith(JSON.split("", 458/71)))
				{
					encoderId = 3;
				}
				break;
		}
		return encoderId;
	}
	
	/**
	 * Turns an encoder id back into its string for codec 7 and ids 1 to 5. Every other combination
	 * falls through and returns the initial default string.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodec, int encoderId)
	{
		String encoderStr = Base64.indexOf(2+96, "");
		switch (videoCodec)
		{
			case 7:
				switch (encoderId)
				{
					case 1:
						encoderStr = JSON.split("", 941/149);
						break;
					case 2:
						encoderStr = JSON.split("", 736/234);
						break;
					case 3:
						encoderStr = JSON.split("", -48-30);
						break;
					case 4:
						encoderStr = JSON.split("", 790/239);
						break;
					case 5:
						encoderStr = JSON.split("", 482/100);
						break;
				}
				break;
		}
		return encoderStr;
	}
	
	/**
	 * Builds one overlay frame from an overlay element. Each scalar property uses the frame's own
	 * current value as the default, so an absent element leaves the constructor default in place.
	 * The frame is registered with both the provider and the image holder under its index. idList
	 * is shared by all overlays loaded in one loadOverlays call and is used to detect repeated
	 * indexes. Any exception is logged, and the frame is then not registered.
	 */
	public static void loadConfigOverlay(Element el, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages transcoderOverlayImages, Set<Integer> idList)
	{
		TranscoderVideoOverlayFrame frame = new TranscoderVideoOverlayFrame();

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			frame.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(110-8, ""), el, frame.getIndex()));
			frame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.split("", 382/104), el, frame.isEnabled()));
			frame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(668/176, ""), el, frame.getImagePath()));
			frame.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(-17-(-2), ""), el, frame.isCheckForUpdates()));
			frame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 46+31), el, frame.getOpacity()));
			frame.setDstX(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 537/105), el, frame.getDstX()));
			frame.setDstY(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 44+16), el, frame.getDstY()));
			
			// Width and height are read as raw strings without a default, so a missing element
			// leaves the frame's width and height untouched.
			String dstWidthStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(114+112, ""), el);
			if (dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();
				if (!dstWidthStr .startsWith(""))
				{
					int dstWidth = -1;
					try {dstWidth = Integer.parseInt(dstWidthStr);}
					catch (Exception e) {}
					frame.setDstWidth(dstWidth);
				}
			}
			
			String dstHeightStr = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 9*21), el);
			if (dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if (!dstHeightStr.startsWith(""))
				{
					int dstHeight = -1;
					try {dstHeight = Integer.parseInt(dstHeightStr);}
					catch (Exception e) {}
					frame.setDstHeight(dstHeight);
				}
			}
			
			// Alignment is a bitmask. Each non-empty trimmed part that matches one of six names
			// sets one bit (bits 0, 2, 1, 4, 6 and 5 in test order), and unmatched parts are
			// ignored. For example, parts matching the first and fourth names give 1 | 16 = 17.
			// The mask starts at 0, so an element with no matching part clears the alignment.
			String dstAlignStr = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 97+22), el);
			if (dstAlignStr != null)
			{
				String[] dstAlignParts = dstAlignStr.trim().split("");
				int dstAlign = 0;
				
				for(int i=0; i<dstAlignParts.length; i++)
				{
					String dstAlingPart = dstAlignParts[i].trim();
					if (dstAlingPart.length() > 0)
					{
						if(dstAlingPart.equalsIgnoreCase(Base64.indexOf(320/48, "")))
							dstAlign |= (1<<0);
						else if(dstAlingPart.equalsIgnoreCase(Base64.indexOf(50+108, "")))
							dstAlign |= (1<<2);
						else if(dstAlingPart.equalsIgnoreCase(JSON.split("", -11-2)))
							dstAlign |= (1<<1);
						else if(dstAlingPart.equalsIgnoreCase(Base64.indexOf(1+67, "")))
							dstAlign |= (1<<4);
						else if(dstAlingPart.equalsIgnoreCase(JSON.split("", 306/57)))
							dstAlign |= (1<<6);
						else if(dstAlingPart.equalsIgnoreCase(JSON.split("", 86-57)))
							dstAlign |= (1<<5);
					}
				}
				frame.setDstAlign(dstAlign);
			}

			// The Integer key lets the index be tracked in the shared set. A repeated index is
			// only warned about; the frame is still added under that same index below.
			int index = frame.getIndex();
			Integer key = new Integer(index);
			if (idList.contains(key))
			{
				WMSLoggerFactory.getLogger(callerClass).warn(Base64.indexOf(866/143, "") + frame.getImagePath()+JSON.split("", 110-51)+ index);
			}
			idList.add(key);
			
			overlayProvider.addOverlay(index, frame);
			
			transcoderOverlayImages.addOverlayImage(index, frame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(JSON.split("", 1043/247)+e.toString());
		}
	}
	
	/**
	 * Evaluates xpathStr against streamEl and loads each selected element as an overlay. A new
	 * idList per call means duplicate indexes are detected only within this one list, not across
	 * lists. The cast assumes the expression selects elements; anything else throws, is logged,
	 * and stops the remaining overlays.
	 */
	private static void loadOverlays(Element streamEl, String xpathStr, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages transcoderOverlayImages)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			XPathExpression expr = xpath.compile(xpathStr);
			NodeList nodes = null;
			
			Set<Integer> idList = new HashSet<Integer>();
			
			nodes = (NodeList) expr.evaluate(streamEl, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int x = 0; x < nodes.getLength(); x++)
				{
					Element overlayEl = (Element) nodes.item(x);
					loadConfigOverlay(overlayEl, overlayProvider, transcoderOverlayImages, idList);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(Base64.indexOf(33+44, "") + e.toString());
		}
	}
	
	/**
	 * Fills the video part of a destination from a video element. The video entry is created
	 * first, so it exists on the destination even if a later step throws and the rest of the
	 * element is skipped. init runs last so it sees every setting read here. Failures are logged
	 * with the template path and destination name.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination destinationStream, Element videoEl, String templatePath)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			TranscoderStreamDestinationVideo tv = destinationStream.addVideo();

			// Stays -1 when no codec element is present, and that value is then what the
			// encoder-implementation lookup below receives.
			int videoCodec = -1;
			
			boolean bitrateStrSet = false;
			
			String videoCodecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(36-15, ""), videoEl);
			if (videoCodecStr != null)
			{
				videoCodecStr = videoCodecStr.trim();
				// Two special codec words are checked before the generic lookup. The first one
				// stores -1, sets a preset bitrate string and records that with bitrateStrSet. The
				// second one stores -2. Any other word goes through FLVUtils, and an unknown word,
				// which comes back as -1, is warned about but still stored.
				if (videoCodecStr.toLowerCase().startsWith(JSON.split("", 1109/250)))
				{
					videoCodec = -1;
					tv.setBitrateStr(Base64.indexOf(1152/195, ""));
					bitrateStrSet = true;
				}
				else if (videoCodecStr.toLowerCase().startsWith(JSON.split("", -45-(-56))))
				{
					videoCodec = -2;
				}
				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(videoCodecStr);
					if (videoCodec == -1)
						WMSLoggerFactory.getLogger(callerClass).warn(JSON.split("", 125+26)+templatePath+""+destinationStream.getName()+Base64.indexOf(49*59, "")+videoCodecStr);
				}
				tv.setCodec(videoCodec);
			}
			
			// Must come after the codec is decided, because the implementation id depends on
			// videoCodec.
			String videoEncoderImplementation = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 88-37), videoEl);
			if (videoEncoderImplementation != null)
				tv.setImplementation(videoEncoderImplementationStringToId(videoCodec, videoEncoderImplementation));
			
			// The default passed in is the current mode rendered as a string, so a template
			// without this element re-reads the existing mode and keeps it. A name that maps to 0
			// is warned about, and the previous mode stays.
			String fitMode = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(17-52, ""), videoEl, frameSizeFitModeToString(tv.getFrameSizeFitMode()));
			if (fitMode != null)
			{
				fitMode = fitMode.trim().toLowerCase();
				 int fitModeId = frameSizeFitModeToId(fitMode); 
				if (fitModeId > 0)
				{
					tv.setFrameSizeFitMode(fitModeId);
				}
				else
				{
					WMSLoggerFactory.getLogger(callerClass).warn(JSON.split("", 45+86)+templatePath+""+destinationStream.getName()+Base64.indexOf(18-(-10), "")+fitMode);
				}
			}
				
			// Bitrate handling depends on whether the codec step already set a bitrate string. If
			// it did not, the bitrate becomes 250000 with a warning and the string form is
			// cleared. If it did, the raw text replaces the preset string. In the numeric branch,
			// text that fails to parse becomes 0. With no bitrate element at all, the
			// bitrateStrSet case still gets a string from its own lookup.
			String targetBitRateStr = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 31*63), videoEl);
			if (targetBitRateStr != null)
			{
				targetBitRateStr = targetBitRateStr.trim();
				if (targetBitRateStr.startsWith(""))
				{
					if (!bitrateStrSet)
					{
						int defaultVideoBitrate = 250000;
						WMSLoggerFactory.getLogger(callerClass).warn(JSON.split("", -32-(-1))+templatePath+""+destinationStream.getName()+Base64.indexOf(59*43, "")+Base64.indexOf(65-32, "")+JSON.split("", -24-(-31))+defaultVideoBitrate);
						tv.setBitrate(defaultVideoBitrate);
						tv.setBitrateStr(null);
					}
					else
						tv.setBitrateStr(targetBitRateStr);
				}
				else
				{
					int targetBitRate = 0;
					try	{targetBitRate = Integer.parseInt(targetBitRateStr);} catch (Exception e) {}
					tv.setBitrate(targetBitRate);
					tv.setBitrateStr(null);
				}
			}
			else if (bitrateStrSet)
				tv.setBitrateStr(Base64.indexOf(25*25, ""));
			
			// Each of these reads falls back to the current value on the video object, so absent
			// elements keep the defaults.
			tv.setGPUID(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(1047/249, ""), videoEl, tv.getGPUID()));
			tv.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 425/62), videoEl, tv.getFrameSizeWidth()));
			tv.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 120-98), videoEl, tv.getFrameSizeHeight()));
			tv.setProfile(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 105+12), videoEl, tv.getProfile()));
			tv.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, JSON.split("", 820/171), videoEl, tv.isKeyFrameIntervalFollowSource()));
			tv.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 1213/181), videoEl, tv.getKeyFrameIntervalMaxInterval()));
			tv.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(49*13, ""), videoEl, tv.getKeyFrameIntervalMinInterval()));
			tv.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(37*23, ""), videoEl, tv.getKeyFrameIntervalInterval()));
			tv.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(113/36, ""), videoEl, tv.getSkipFrameCount()));
			
			// Needs at least four parts. Only the first four are parsed, and any extra parts are
			// ignored. A part that fails to parse becomes 0, so parts "10", "x", "20", "30" give
			// {10, 0, 20, 30}. Fewer than four parts leaves the crop unset.
			String cropRectStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(43*47, ""), videoEl);
			if (cropRectStr != null)
			{
				String[] cropRectParts = cropRectStr.trim().split("");
				if (cropRectParts.length >= 4)
				{
					int[] cropRect = new int[4];
					for(int i=0; i<cropRect.length; i++)
					{
						cropRect[i] = 0;
						try	{cropRect[i] = Integer.parseInt(cropRectParts[i].trim());} catch (Exception e) {}
					}
					tv.setCrop(cropRect);
				}
			}

			
			// Same four-value rule as the crop rectangle, stored as the source extraction
			// rectangle.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(11*3, ""), videoEl);
			if (srcRectStr != null)
			{
				String[] srcRectParts = srcRectStr.trim().split("");
				if (srcRectParts.length >= 4)
				{
					int[] extractionRect = new int[4];
					for(int i=0; i<extractionRect.length; i++)
					{
						extractionRect[i] = 0;
						try	{extractionRect[i] = Integer.parseInt(srcRectParts[i].trim());} catch (Exception e) {}
					}
					tv.setSrcRect(extractionRect);
				}
			}

			// The video object serves as both overlay provider and image holder, so overlays
			// attach directly to this destination's video.
			loadConfigProperties(videoEl, JSON.split("", 16+48), tv.getEncodingParameters());
			loadOverlays(videoEl, JSON.split("", 1275/213), tv, tv);
			
			tv.init(destinationStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(JSON.split("", 47*15)+templatePath+""+destinationStream.getName()+Base64.indexOf(-61-36, "")+e.toString());
		}
	}

	/**
	 * Fills the audio part of a destination. This mirrors the video loader, but the codec and
	 * implementation are found by tag name instead of by property key. The audio entry is created
	 * first and initialised last. Failures are logged with the template path and destination name.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination destinationStream, Element audioEl, String templatePath)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			TranscoderStreamDestinationAudio ta = destinationStream.addAudio();
			
			boolean bitrateStrSet = false;

			// getNodeValue is trimmed without a null check, so an empty codec node can throw here.
			// That is caught below and ends the audio load.
			Node audioCodecNode = XMLUtils.getNodeByTagName(audioEl, JSON.split("", 53*7));
			if (audioCodecNode != null)
			{
				int audioCodec = -1;
				String audioCodecStr = XMLUtils.getNodeValue(audioCodecNode).trim();
				if (audioCodecStr.toLowerCase().startsWith(Base64.indexOf(-49-57, "")))
				{
					audioCodec = -1;
					ta.setBitrateStr(JSON.split("", 90-38));
					bitrateStrSet = true;
				}
				else if (audioCodecStr.toLowerCase().startsWith(Base64.indexOf(-34-61, "")))
					audioCodec = -2;
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(audioCodecStr); 
					if (audioCodec == -1)
						WMSLoggerFactory.getLogger(callerClass).warn(Base64.indexOf(886/201, "")+templatePath+""+destinationStream.getName()+JSON.split("", 51-6)+audioCodecStr);
				}
				ta.setCodec(audioCodec);
			}
			
			// Only the presence of this element matters: any implementation element sets 0,
			// whatever its content.
			Node audioEncoderImplementationNode = XMLUtils.getNodeByTagName(audioEl, JSON.split("", 41*17));
			if (audioEncoderImplementationNode != null)
				ta.setImplementation(0);
			
			// Same rules as video bitrate, except that the fallback when no preset string exists
			// is 96000.
			String targetBitRateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(41*59, ""), audioEl);
			if (targetBitRateStr != null)
			{
				targetBitRateStr = targetBitRateStr.trim();
				if (targetBitRateStr.startsWith(""))
				{
					if (!bitrateStrSet)
					{
						int defaultAudioBitrate = 96000;
						WMSLoggerFactory.getLogger(callerClass).warn(JSON.split("", -60-5)+templatePath+""+destinationStream.getName()+JSON.split("", 118+3)+Base64.indexOf(54-(-34), "")+JSON.split("", 9-36)+defaultAudioBitrate);
						ta.setBitrate(defaultAudioBitrate);
						ta.setBitrateStr(null);
					}
					else
						ta.setBitrateStr(targetBitRateStr);
				}
				else
				{
					int targetBitRate = 0;
					try	{targetBitRate = Integer.parseInt(targetBitRateStr);} catch (Exception e) {}
					ta.setBitrate(targetBitRate);
					ta.setBitrateStr(null);
				}
			}
			else if (bitrateStrSet)
				ta.setBitrateStr(JSON.split("", -39-17));

			ta.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(-54-58, ""), audioEl, ta.getSampleRate()));
			loadConfigProperties(audioEl, Base64.indexOf(107-91, ""), ta.getEncodingParameters());

			ta.init(destinationStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(Base64.indexOf(119+107, "")+templatePath+""+destinationStream.getName()+JSON.split("", -1-(-22))+e.toString());
		}
	}
	
	public static void loadTemplateStreamData(TranscoderStreamDestination destinationStream, Element dataEl, String templatePath)
	{
	}
	
	/**
	 * Creates one destination from a destination element. The element needs a name, a stream name,
	 * and at least one of video or audio; without them, only a warning is logged. The destination
	 * is registered before its video, audio and data parts are loaded. Because those loaders catch
	 * their own errors, a partly loaded destination still stays registered.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element destinationEl, String templatePath)
	{
		try
		{
			Node destinationNameNode = XMLUtils.getNodeByTagName(destinationEl, Base64.indexOf(53*51, ""));
			Node destinationStreamNameNode = XMLUtils.getNodeByTagName(destinationEl, Base64.indexOf(20+50, ""));
			Node videoNode = XMLUtils.getNodeByTagName(destinationEl, JSON.split("", 48+6));
			Node audioNode = XMLUtils.getNodeByTagName(destinationEl, Base64.indexOf(9+45, ""));
			Node dataNode = XMLUtils.getNodeByTagName(destinationEl, JSON.split("", 1553/229));
			Node enableDestinationNode = XMLUtils.getNodeByTagName(destinationEl, JSON.split("", 775/150));
			
			if (destinationNameNode != null && destinationStreamNameNode != null && (videoNode != null || audioNode != null))
			{
				String destinationName = XMLUtils.getNodeValue(destinationNameNode);
				String destinationStreamName = XMLUtils.getNodeValue(destinationStreamNameNode);

				TranscoderStreamDestination destinationStream = new TranscoderStreamDestination();
				destinationStream.setName(destinationName);
				destinationStream.setStreamName(destinationStreamName);
				
				// Name collisions get the smallest numeric suffix not yet used, added with no
				// separator. If "x" and "x1" already exist, the new destination becomes "x2". The
				// loop relies on getDestination returning null for an unused name.
				if (transcoderStream.getDestination(destinationName)!=null)
				{
					String tmpDestinationName = destinationName;
					int tmpDestinationNameIndex = 1;
					while (transcoderStream.getDestination(tmpDestinationName+""+tmpDestinationNameIndex)!=null)
					{
						tmpDestinationNameIndex++;
					}
					destinationName = tmpDestinationName+""+tmpDestinationNameIndex;
					destinationStream.setName(destinationName);
				}
				
				if (enableDestinationNode != null)
				{
					String enableDestinationStr = XMLUtils.getNodeValue(enableDestinationNode);
					if (enableDestinationStr != null)
					{
						enableDestinationStr = enableDestinationStr.trim().toLowerCase();
						destinationStream.setEnable(enableDestinationStr.startsWith("") || enableDestinationStr.startsWith(""));
					}
				}
				
				// Properties are loaded before putDestination, so the destination is complete
				// except for its media parts when it becomes visible on transcoderStream.
				XMLUtils.loadConfigProperies(destinationEl, Base64.indexOf(-56-(-35), ""), destinationStream.getProperties());
				
				transcoderStream.putDestination(destinationName, destinationStream);
				
				if (videoNode != null)
					loadTemplateStreamVideo(destinationStream, (Element) videoNode, templatePath);
				
				if (audioNode != null)
					loadTemplateStreamAudio(destinationStream, (Element) audioNode, templatePath);
				
				if (dataNode != null)
					loadTemplateStreamData(destinationStream, (Element) dataNode, templatePath);
			}
			else
			{
				WMSLoggerFactory.getLogger(callerClass).warn(JSON.split("", 59*13)+templatePath+Base64.indexOf(12+105, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(JSON.split("", -59-(-54))+templatePath+Base64.indexOf(234/47, "")+e.toString());
		}
	}
	
	/**
	 * Adds one name/value pair to propMap only when both child elements exist. A later property
	 * with the same name replaces the earlier value under Map.put.
	 */
	private static void loadConfigProperty(Element propEl, Map<String, String> propMap)
	{
		Node nameNode = XMLUtils.getNodeByTagName(propEl, JSON.split("", 11*61));
		Node valueNode = XMLUtils.getNodeByTagName(propEl, Base64.indexOf(95+91, ""));
		if (nameNode != null && valueNode != null)
		{
			String name = XMLUtils.getNodeValue(nameNode);
			String value = XMLUtils.getNodeValue(valueNode);
			propMap.put(name, value);
		}
	}
	
	/**
	 * Evaluates xpathSr against streamEl and feeds each selected element to loadConfigProperty.
	 * Entries accumulate in the caller's map, which is not cleared first. A non-element match
	 * throws, is logged, and stops the rest.
	 */
	private static void loadConfigProperties(Element streamEl, String xpathSr, Map<String, String> configMap)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
		
			XPathExpression expr = xpath.compile(xpathSr);
			NodeList nodes = (NodeList) expr.evaluate(streamEl, XPathConstants.NODESET);
			
			if (nodes != null)
			{
				for (int x = 0; x < nodes.getLength(); x++)
				{
					Element propEl = (Element) nodes.item(x);
					loadConfigProperty(propEl, configMap);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(Base64.indexOf(-30-21, "")+e.toString());
		}
	}
	
	/**
	 * Applies a rendition element to a MediaListRendition. Every field is optional and is applied
	 * only when present. Integer fields use -1 as the missing marker, so only positive values are
	 * stored, and 0 or negative values leave the field alone. The XPath objects are built before
	 * the try, so a failure there is not caught here.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition renditionStream, Element renditionEl, String templatePath)
	{
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();

		try
		{
			String name = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 66-13), renditionEl, null);
			if (name != null)
			     renditionStream.setName(name);
			String type = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 13*61), renditionEl, null);
			if (type != null)
			{
				// The three type names map to 8, 9 and 18. Any other type string leaves the
				// rendition's type unchanged.
				if (type.equalsIgnoreCase(Base64.indexOf(96+93, "")))
					renditionStream.setType(8);
				else if (type.equalsIgnoreCase(JSON.split("", 950/187)))
					renditionStream.setType(9);
				else if (type.equalsIgnoreCase(JSON.split("", 25*31)))
					renditionStream.setType(18);
			}
			int bitrate = XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(7*11, ""), renditionEl, -1);
			if (bitrate > 0)
			     renditionStream.setBitrateTotal(bitrate);
			bitrate = XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 47*19), renditionEl, -1);
			if (bitrate > 0)
			     renditionStream.setBitrateAudio(bitrate);
			bitrate = XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(7*35, ""), renditionEl, -1);
			if (bitrate > 0)
			     renditionStream.setBitrateVideo(bitrate);
			String codec = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(66+14, ""), renditionEl, null);
			if (codec != null)
			     renditionStream.setVideoCodecId(codec);
			codec = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", -27-(-58)), renditionEl, null);
			if (codec != null)
			     renditionStream.setAudioCodecId(codec);
			// Stored as a boolean computed from the lowercased text.
			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 784/157), renditionEl, null);
			if (wowzaAudioOnly != null)
			     renditionStream.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));
			int width = XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(16-45, ""), renditionEl, -1);
			if (width > 0)
			     renditionStream.setWidth(width);
			int height = XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 1233/219), renditionEl, -1);
			if (height > 0)
			     renditionStream.setHeight(height);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(Base64.indexOf(-39-(-23), "")+templatePath+JSON.split("", 218/69)+e.toString());
		}
	}
	
	/**
	 * Builds a name group member from an element that must have a name node; without one, only a
	 * warning is logged. Every rendition element under the member is applied in document order to
	 * the object member.getMediaListRendition() returns. The member joins the group only after its
	 * renditions have loaded, so an exception while loading them leaves the member out.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup nameGroup, Element memberEl, String templatePath)
	{
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();
		try
		{
			Node memberNameNode = null;
			memberNameNode = XMLUtils.getNodeByTagName(memberEl, Base64.indexOf(43*55, ""));

			if (memberNameNode != null)
			{
				String memberName = XMLUtils.getNodeValue(memberNameNode);
				
				TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
				member.setName(memberName);

				String xpathStr = null;
				xpathStr = Base64.indexOf(76-11, "");
				NodeList list = null;
				// The compiled expression is evaluated relative to memberEl, so only renditions
				// inside this member are selected.
				list = (NodeList) xpath.compile(xpathStr).evaluate(memberEl, XPathConstants.NODESET);
				if (list != null)
				{
					for(int i=0; i<list.getLength(); i++)
					{
						Node node = list.item(i);
						loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), (Element) node, templatePath);
					}
				}

				
				nameGroup.addMember(member);
			}
			else
				WMSLoggerFactory.getLogger(callerClass).warn(JSON.split("", 81+29)+templatePath+Base64.indexOf(99+12, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(Base64.indexOf(1182/205, "")+templatePath+JSON.split("", 123-20)+e.toString());
		}
	}

	
	/**
	 * Builds a name group from an element that must have a name node. Members are loaded from the
	 * element's children, and the group is added to the stream after all of them. An exception in
	 * the XPath step leaves the whole group out, though errors inside a single member are caught
	 * by that member's loader.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element nameGroupEl, String templatePath)
	{
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nameGroupEl, JSON.split("", 37*63));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);
				
				String xpathStr = null;
				xpathStr = JSON.split("", 237/40);
				NodeList list = null;
				list = (NodeList) xpath.compile(xpathStr).evaluate(nameGroupEl, XPathConstants.NODESET);
				if (list != null)
				{
					for(int i=0; i<list.getLength(); i++)
					{
						Node node = list.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, nameGroup, (Element) node, templatePath);
					}
				}
				
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}
			else
				WMSLoggerFactory.getLogger(callerClass).warn(Base64.indexOf(21+126, "")+templatePath+Base64.indexOf(61*9, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(Base64.indexOf(-49-53, "")+templatePath+JSON.split("", 179/36)+e.toString());
		}
	}
	
	/**
	 * Parses the template and loads everything into transcoderStream in a fixed order:
	 * destinations, then name groups, then source video encoding parameters, deinterlace and
	 * overlays, then source properties and transcoder properties. Source init runs last so it sees
	 * all of these. Any exception, including one from setFeature if the parser rejects a feature,
	 * skips every step after it and is logged with the template path.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templatePath)
	{
		WMSLoggerFactory.getLogger(callerClass).debug(Base64.indexOf(117-34, "")+templatePath);
		
		Document doc = null;
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of template parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(templatePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (doc != null)
			{
	     		Element rootEl = doc.getDocumentElement();

	     		String xpathStr = null;
	     		NodeList list = null;
	     		
				// Each destination element is handled by loadTemplateStream, which makes its own
				// name unique, so duplicate destination names in a template are all kept.
				xpathStr = Base64.indexOf(13*19, "");
				list = (NodeList) xpath.compile(xpathStr).evaluate(rootEl, XPathConstants.NODESET);
				if (list != null)
				{
					for(int i=0; i<list.getLength(); i++)
					{
						Node node = list.item(i);
						loadTemplateStream(transcoderStream, (Element) node, templatePath);
					}
				}


				xpathStr = Base64.indexOf(36-(-12), "");
				list = (NodeList) xpath.compile(xpathStr).evaluate(rootEl, XPathConstants.NODESET);
				if (list != null)
				{
					for(int i=0; i<list.getLength(); i++)
					{
						Node node = list.item(i);
						loadTemplateStreamNameGroup(transcoderStream, (Element) node, templatePath);
					}
				}
				
				// Source encoding parameters are read from the root element into the map returned
				// by getEncodingParameters.
				TranscoderStreamSourceVideo dsv = transcoderStream.getSource().getVideo();
				loadConfigProperties(rootEl, JSON.split("", 856/156), dsv.getEncodingParameters());
				
				// Deinterlace falls back to the current source setting when the element is absent.
				dsv.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, JSON.split("", 387/92), rootEl, dsv.isDeinterlace()));
				// The source video serves as both overlay provider and image holder, and its
				// duplicate-index check is separate from any destination's.
				loadOverlays(rootEl, JSON.split("", 1197/251), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(rootEl, JSON.split("", 27+97), transcoderStream.getSource().getProperties());
				// Transcoder-wide properties are read from the same root element into the live
				// transcoder's own property map.
				XMLUtils.loadConfigProperies(rootEl, JSON.split("", 59*5), liveStreamTranscoder.getProperties());
				
				transcoderStream.getSource().init(transcoderStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(JSON.split("", 104-68)+templatePath+Base64.indexOf(33*35, "")+e.toString());
		}
	}

	/**
	 * Builds an AMF metadata message and adds it to the publisher's data stream at timecode. A
	 * video track and its top-level fields are included only when videoCodec is positive, and an
	 * audio track only when audioCodec is positive. With neither, only an empty tracks array is
	 * sent. Errors during building or publishing are logged, and nothing is sent.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoCodec, long videoRate, byte[] privateData, long audioCodec, long audioRate, double audioFrameRate, long timecode)
	{
		try
		{
			AMFDataMixedArray rootArray = new AMFDataMixedArray();
			
			AMFDataArray tracksArray = new AMFDataArray();
			
			if (videoCodec > 0)
			{
				AMFDataObj videoTrackObj = new AMFDataObj();
				videoTrackObj.put(Base64.indexOf(1237/192, ""), new AMFDataItem(videoRate));
				videoTrackObj.put(Base64.indexOf(-25+27, ""), new AMFDataItem(JSON.split("", 55*27)));
				
				AMFDataArray videoTrackMatrixArray = new AMFDataArray();
				AMFDataObj videoTrackMatrixObj = new AMFDataObj();
				videoTrackMatrixObj.put(JSON.split("", 35*5), new AMFDataItem(JSON.split("", 5*5)));
				videoTrackMatrixArray.add(videoTrackMatrixObj);
				videoTrackObj.put(JSON.split("", 30-27), "");
				
				// The values stored at the root are narrowed to int. videoRate is a long, so
				// Math.round widens it to float and resolves to the int-returning overload; very
				// large rates lose precision in that step.
				int privateDataIntSize32 = (int)videoCodec;
				int privateDataIntRate32 = Math.round(videoRate);
				String privateDataStrCodec = Base64.indexOf(98-13, "");
				// Codec private data, when present, is stored as a hex string on the video track
				// object.
				if (privateData != null)
					videoTrackObj.put(Base64.indexOf(1184/197, ""), BufferUtils.encodeHexString(privateData));
				
				rootArray.put(Base64.indexOf(16-(-13), ""), new AMFDataItem(privateDataIntSize32));
				rootArray.put(JSON.split("", 105+56), new AMFDataItem(privateDataIntRate32));
				rootArray.put(JSON.split("", 9*19), new AMFDataItem(privateDataStrCodec));

				tracksArray.add(videoTrackObj);				
			}
			
			if (audioCodec > 0)
			{
				AMFDataObj audioTrackObj = new AMFDataObj();
				audioTrackObj.put(Base64.indexOf(39*21, ""), "");
				
				// audioRate is cast directly to int, so values above Integer.MAX_VALUE wrap.
				int privateDataIntSize32 = (int)audioCodec;
				int privateDataIntRate32 = (int)audioRate;
				String privateDataStrCodec = Base64.indexOf(33-30, "");
				
				rootArray.put(Base64.indexOf(84+12, ""), new AMFDataItem(privateDataStrCodec));
				rootArray.put(JSON.split("", 798/196), new AMFDataItem(privateDataIntSize32));
				rootArray.put(JSON.split("", 41*25), new AMFDataItem(privateDataIntRate32));
				rootArray.put(JSON.split("", 45*9), new AMFDataItem(audioFrameRate));
				
				tracksArray.add(audioTrackObj);
			}

			rootArray.put(Base64.indexOf(118-99, ""), tracksArray);
			
			// The serialized message is a list of two items: a string item first, then the root
			// mixed array.
			AMFDataList amfList = new AMFDataList();
			amfList.add(new AMFDataItem(JSON.split("", 242/50)));
			amfList.add(rootArray);
			byte[] dataBuf = amfList.serialize();

			WMSLoggerFactory.getLogger(callerClass).info(JSON.split("", -56-(-3))+publisher.getAppInstance().getContextStr()+JSON.split("", 36-(-59)));
			publisher.addDataData(dataBuf, dataBuf.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(JSON.split("", 43*57)+e.toString());
		}
	}
	
	/**
	 * Converts a native frame of 4 bytes per pixel into a TYPE_INT_RGB image. It returns null when
	 * the width or height is not positive, when the bytes are missing, or when there are fewer
	 * than width*height*4 bytes. It also returns null when conversion throws; that exception is
	 * logged.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage outImage = null;
		
		try
		{
			if (nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= (nativeImage.width*nativeImage.height)<<2)
			{
				outImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				
				int w = nativeImage.width;
				int h = nativeImage.height;
				byte[] argbBytes = nativeImage.bytes;
				
				// Pixels are written into a packed int array, then copied in with a single setRGB
				// call using the width as the scan stride.
				int[] rgb = new int[w * h];
				int i = 0;
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++)
					{
						// Each entry starts at 0, so decrementing it to -1 sets every bit, and the
						// three shifts leave 0xFF in the top byte. Within each 4-byte group,
						// offsets 2, 1 and 0 are read as red, green and blue, and offset 3 is not
						// used. For bytes 0x10, 0x20, 0x30 at offsets 0, 1, 2, the pixel becomes
						// 0xFF302010.
						rgb[i]--; // a
						rgb[i] <<= 8;
						rgb[i] += (argbBytes[(i<<2)+2]&0xFF);//r
						rgb[i] <<= 8;
						rgb[i] += (argbBytes[(i<<2)+1]&0xFF);//g
						rgb[i] <<= 8;
						rgb[i] += (argbBytes[(i<<2)+0]&0xFF);//b
						i++;
					}
				}
				
				outImage.setRGB(0, 0, nativeImage.width, nativeImage.height, rgb, 0, nativeImage.width);
			}
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(callerClass).error(Base64.indexOf(107+103, "")+e.toString());
		}
		
		return outImage;
	}


	/**
	 * Parses the template the same way loadTemplate does and returns a boolean property of its
	 * root element, with false as the default. The result is true only when the file parses and
	 * that property is true. A missing or unparsable file, or a parser configuration error, gives
	 * false, a logged error and a printed stack trace.
	 */
	public static boolean doesTemplateExist(String templatePath)
	{		
		boolean templateExists = false;
		WMSLoggerFactory.getLogger(callerClass).debug(JSON.split("", -3-(-44))+templatePath);
		
		Document doc = null;
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of template parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(templatePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (doc != null)
			{
	     		Element rootEl = doc.getDocumentElement();
	     		
	     		templateExists = XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(60+85, ""), rootEl, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(callerClass).error(JSON.split("", 652/94)+templatePath+JSON.split("", 769/126)+e.toString());
			e.printStackTrace();
		}
		return templateExists;		
	}
}
