/*
 * Holds a synchronized lyrics/text frame body: a 6-byte header (text encoding, 3-byte language
 * code, timestamp format, content type) followed by a list of text descriptors, each a serialized
 * string plus a 4-byte timecode. serializeBody writes that layout, and deserializeBody rebuilds
 * the fields and replaces the descriptor list from bytes. getBodySize adds the header to
 * descriptorsBodySize, which must size the descriptors exactly as serializeBody writes them. An
 * empty list is written as a single zero byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * ID3V2 frame (Synchronized lyrics/text) tag
 */
@SuppressWarnings("serial")
public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER          = 0;		// <not defined>
	public static final int CONTENTTYPE_LYRICS         = 1;		// lyrics
	public static final int CONTENTTYPE_TRANSCRPTION   = 2;		// text transcription
	public static final int CONTENTTYPE_MOVEMENT       = 3;		// movement/part name (e.g. "Adagio")
	public static final int CONTENTTYPE_EVENTS         = 4;		// events (e.g. "Don Quijote enters the stage")
	public static final int CONTENTTYPE_CHORD          = 5;		// chord (e.g. "Bb F Fsus")
	public static final int CONTENTTYPE_TRIVIA         = 6;		// trivia/'pop up' information
	public static final int CONTENTTYPE_URLWEBPAGES    = 7;		// URLs to webpages
	public static final int CONTENTTYPE_URLIMAGES      = 8;		// URLs to images

	public static final int TIMESTAMPFORMAT_MPEG         = 1;	// MPEG frames 
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;	// milliseconds

	private int textEncoding    = 3;		// UTF-8
	private String language;
	private byte timeStampFormat= TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType    = CONTENTTYPE_OTHER; 
	/**
	 * Set by both constructors and never replaced, only cleared and refilled;
	 * getContentDescriptors hands out this same list, so changes made through it are what the next
	 * serializeBody writes.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = null;
	
	public ID3V2FrameSynchronizedText(String frameId, int flags)
	{
		super(frameId, flags);
		language = JSON.split("",-9 - -1);
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.indexOf(126,""),0);
		language = JSON.split("",423/92);
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	@Override
	public int serializeBody(byte[] buffer, int bufferOffset)
	{
		int bytesWritten = 0;
		try
		{			
			buffer[bufferOffset+bytesWritten] = (byte)(textEncoding & 0xFF);
			bytesWritten++;
			// Copies exactly 3 bytes of the language's default-charset encoding; a language
			// shorter than 3 bytes makes arraycopy throw, the catch logs it, and the method
			// returns only the 1 byte counted so far.
			System.arraycopy(language.getBytes(), 0, buffer, bufferOffset+bytesWritten, 3);
			bytesWritten += 3;
			buffer[bufferOffset+bytesWritten] = (byte)(timeStampFormat & 0xFF);
			bytesWritten++;
			buffer[bufferOffset+bytesWritten] = (byte)(contentType & 0xFF);
			bytesWritten++;
			
			// With no descriptors a single 0x00 byte stands in for the list, which
			// descriptorsBodySize counts as 1 byte.
			if (contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor descriptorItem : contentDescriptors)
				{
					bytesWritten += serializeString(descriptorItem.getValue(),buffer,bufferOffset+bytesWritten);
					BufferUtils.longToByteArray(descriptorItem.getTimecode(),buffer,bufferOffset+bytesWritten,4);
					bytesWritten+=4;
				}
			}
			else
			{
				buffer[bufferOffset+bytesWritten] = 0x00;
				bytesWritten++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.split("",21+52)+e.toString());
		}
		return bytesWritten;
	}
	
	/**
	 * Mirrors the descriptor part of serializeBody: serializeStringLen for each value plus 4
	 * timecode bytes, or 1 for an empty list.
	 */
	private final int descriptorsBodySize()
	{
		int bodySize = 0;
		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor descriptorItem : contentDescriptors)
			{
				bodySize += serializeStringLen(descriptorItem.getValue());
				bodySize += 4;
			}
		}
		else
			bodySize++;
		return bodySize;
	}

	@Override
	public void deserializeBody(byte[] buffer, int bufferOffset, int bufferEnd)
	{
		try
		{
			// Each nested check reads the next field only when the body extends past it; if the
			// body ends early, the fields not reached keep their previous values and the
			// descriptor list is left untouched.
			if ((bufferOffset + 1) < bufferEnd)
			{
				textEncoding = buffer[bufferOffset] & 0xff;
				bufferOffset++;
				if ((bufferOffset + 3) < bufferEnd)
				{
					language = BufferUtils.byteArrayToString(buffer, bufferOffset, 3);
					bufferOffset += 3;
					if ((bufferOffset + 1) < bufferEnd)
					{
						timeStampFormat = (byte)(buffer[bufferOffset] & 0xff);					
						bufferOffset++;
						if ((bufferOffset + 1) < bufferEnd)
						{
							contentType = (byte)(buffer[bufferOffset] & 0xff);
							bufferOffset++;
							
							// Clearing first makes the parsed descriptors replace, rather than add
							// to, any already held.
							contentDescriptors.clear();
							while(true)
							{
								// Parsing ends at the first null or empty string, so a descriptor
								// with empty text also ends the list.
								String descriptorText = deserializeString(buffer, bufferOffset, bufferEnd);
								if (descriptorText != null && descriptorText.length() > 0)
								{
									// Advances past the text by its length plus one byte; this
									// lines up with the timecode only when each character came
									// from one byte.
									bufferOffset += (descriptorText.length() + 1);
									// A descriptor is kept only together with its timecode; when
									// those 4 bytes do not fit before bufferEnd, the text just
									// read is dropped and parsing stops.
									if (bufferOffset + 4 < bufferEnd)
									{
										long descriptorTimeCode = BufferUtils.byteArrayToLong(buffer, bufferOffset, 4);
										bufferOffset += 4;
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(descriptorTimeCode, descriptorText));
									}
									else
									{
										// bad frame data
										break;
									}
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.split("",699/139)+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		int bodySize = 0;
		// Six header bytes: encoding 1, language 3, timestamp format 1, content type 1; with no
		// descriptors the total is 6 + 1 = 7.
		bodySize += 6;
		bodySize += descriptorsBodySize();
		return bodySize;
	}

	public int getTextEncoding() 
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) 
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage() 
	{
		return language;
	}

	public void setLanguage(String language) 
	{
		this.language = language;
	}

	public byte getTimeStampFormat() 
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) 
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() 
	{
		return contentType;
	}

	public void setContentType(byte contentType) 
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() 
	{
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor) 
	{
		this.contentDescriptors.add(descriptor);
	}

	public void addContentDescriptor(long timecode, String value) 
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
	}
}
