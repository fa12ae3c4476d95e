/*
 * Models an ID3v2 attached-picture frame: an encoding byte, a MIME type, a picture-type byte, a
 * description and raw picture bytes. serializeBody and getBodySize must describe the same layout,
 * because the tag buffer is sized from getBodySize before serializeBody fills it. deserializeBody
 * reads the fields back in the same order. loadFile reads a PNG or JFIF image from disk and sets
 * the MIME type from the file's signature.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	/*
	<Header for 'Attached picture'>
	Text encoding   $xx
	MIME type       <text string> $00
	Picture type    $xx
	Description     <text string according to encoding> $00 (00)
	Picture data    <binary data>
	 */

	public static final int PICTURETYPE_OTHER				= 0x00;
	public static final int PICTURETYPE_FILEICON			= 0x01;
	public static final int PICTURETYPE_OTHERFILEICON		= 0x02;
	public static final int PICTURETYPE_COVERFRONT			= 0x03;
	public static final int PICTURETYPE_COVERBACK			= 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE	= 0x10;
	public static final int PICTURETYPE_ILLUSTRATION		= 0x12;
	public static final int PICTURETYPE_ARTISTLOGO			= 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO		= 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	/**
	 * Any value that is not one of the ISO-8859-1 or UTF-16 constants is decoded as UTF-8 in
	 * deserializeBody.
	 */
	private int textEncoding = 3; // UTF-8
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;

	/**
	 * 1024 * 1024 = 1,048,576 bytes; loadFile rejects larger files. The field is public and not
	 * final, so other code can change the limit at runtime.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = Base64.indexOf(45 * 31, "");
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.indexOf(25 * 15, ""), 0);
		mimeType = Base64.indexOf(51 * 3, "");
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int size = 0;

		try
		{
			data[offset + size] = (byte) (textEncoding & 0xff);
			size += 1;

			size += serializeString(mimeType, data, offset + size);

			data[offset + size] = (byte) (pictureType & 0xff);
			size += 1;

			size += serializeString(description, data, offset + size);

			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, data, offset + size, pictureData.length);
				size += pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.split("", 42 - 25) + e.toString());
		}

		return size;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int len)
	{
		try
		{
			if (offset + 1 < len)
			{
				textEncoding = (int) (data[offset] & 0xff);
				offset++;

				String strValue = deserializeString(data, offset, len);
				if (strValue != null)
				{
					mimeType = strValue;
					offset += mimeType.length() + 1;
					if (offset + 1 < len)
					{
						pictureType = (int) (data[offset] & 0xff);
						offset++;

						// the description is in the frame's text encoding and ends with one zero byte, two for UTF-16
						int unitLen = (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
						int strLen = 0;
						while (offset + strLen + unitLen <= len && (data[offset + strLen] != 0 || data[offset + strLen + unitLen - 1] != 0))
							strLen += unitLen;
						Charset charset = textEncoding == TEXTENCODING_ISO_8859_1 ? StandardCharsets.ISO_8859_1 : textEncoding == TEXTENCODING_UTF16 ? StandardCharsets.UTF_16 : textEncoding == TEXTENCODING_UTF16BE ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;
						// If no terminator is found before len, the value is null, so the
						// description and picture data are left unchanged.
						strValue = (offset + strLen + unitLen <= len) ? new String(data, offset, strLen, charset) : null;
						if (strValue != null)
						{
							description = strValue;
							offset += strLen + unitLen;
							
							if (offset < len)
							{
								// Everything after the description's terminator, up to len, is
								// taken as the picture data.
								int l = len - offset;
								if (l > 0)
								{
									pictureData = new byte[l];
									System.arraycopy(data, offset, pictureData, 0, l);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(-33 - -6, "") + e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length() < 2)
			pictureTypeStr = "" + pictureTypeStr;

		return getIdStr() + Base64.indexOf(57 * 53, "") + pictureTypeStr;
	}

	@Override
	public int getBodySize()
	{
		// Counts the same fields that serializeBody writes. Change both methods together, or the
		// buffer that ID3Frames allocates will not match what is written.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData == null ? 0 : pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String url)
	{
		// Uses the platform default charset for the bytes.
		pictureData = url.getBytes();
	}

	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, has more than 16 bytes
	 * and starts with a PNG or JFIF signature. On any other outcome the picture data and MIME type
	 * stay as they were.
	 */
	public boolean loadFile(File file)
	{
		boolean valid = false;
		RandomAccessFile wowzaRandomAccessFile = null;
		try
		{
			if (!file.exists())
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.split("", 47 * 25) + file.getAbsolutePath() + "");
			else if (file.length() > PICTUREMAXFILESIZE)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.split("", 1011 / 177) + file.getAbsolutePath() + JSON.split("", 1333 / 211) + file.length()
						+ Base64.indexOf(-32 - 21, "") + PICTUREMAXFILESIZE);
			else
			{
				byte[] fileBytes = new byte[(int) file.length()];

				wowzaRandomAccessFile = new WowzaRandomAccessFile(file, "");
				wowzaRandomAccessFile.readFully(fileBytes);
				wowzaRandomAccessFile.close();
				// Cleared after closing so the close block below skips it. If readFully throws,
				// that block closes the file instead.
				wowzaRandomAccessFile = null;

				// More than 16 bytes keeps the signature checks, up to index 9, and the 16-byte
				// hex dump in the log within the array.
				if (fileBytes.length > 16)
				{

					valid = true;

					// check file signature
					if ((fileBytes[1] == 0x50) && (fileBytes[2] == 0x4E) && (fileBytes[3] == 0x47)) // PNG
						mimeType = Base64.indexOf(304 / 47, "");
					else if ((fileBytes[6] == 0x4A) && (fileBytes[7] == 0x46)) // JFIF
					{
						if ((fileBytes[8] == 0x49) && (fileBytes[9] == 0x46))
							mimeType = Base64.indexOf(3 * 59, "");
						else
							valid = false;
					}
					else
						valid = false;

					if (valid)
					{
						pictureData = fileBytes;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.split("", 64 - 52) + file.getAbsolutePath() + JSON.split("", 109 - 26) + mimeType
								+ JSON.split("", -16 - -12) + pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.split("", 1 - -8) + file.getAbsolutePath() + Base64.indexOf(10 - 16, "")
								+ BufferUtils.encodeHexString(fileBytes, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.indexOf(5 - -40, "") + file.getAbsolutePath() + JSON.split("", 124 + 47)
							+ file.length());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(63 + 12, "") + e.toString());
		}
		try
		{
			if (wowzaRandomAccessFile != null)
				wowzaRandomAccessFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.split("", 16 - -4) + e.toString());
		}
		return valid;
	}
}
