/*
 * Holds one overlay image as a 4-byte-per-pixel ARGB native frame, together with where and how it
 * is drawn. A frame is built from a caller's buffer or from an image path. loadImage resolves the
 * path by expanding host and application variables, decodes the file and scales each pixel's alpha
 * by the opacity. isImageFileUpdated compares the file's modification time with the one recorded
 * at the last load, so callers can poll it and reload. Most state is read and written under a
 * private lock, and loadState makes load failures and recoveries each log once rather than on
 * every attempt.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Result of the most recent loadImage call, kept in loadState to decide whether a log entry is
	 * needed.
	 */
	public final static int LOADSTATE_INIT = 0;
	public final static int LOADSTATE_SUCCESS = 1;
	public final static int LOADSTATE_FAILURE = 2;

	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cached result of resolveImagePath; setImagePath and the path constructors reset it to null
	 * so the next call expands the path again.
	 */
	private String resolvedImagePath = null;
	public int opacity = 100;
	/**
	 * Starts at -1, so an existing file reads as updated until loadImage records its real
	 * modification time.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	private boolean transparent = false;
	private int loadState = 0;

	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}

	/**
	 * Wraps the caller's buffer as the frame. With a stride of width times 4, it must hold 4 bytes
	 * per pixel, e.g. 320x240 needs 307200 bytes. The drawn size is set to the image size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] buf)
	{
		synchronized (lock)
		{
			videoFrame.setFourcc(1095911234L);// 'ARGB'
			videoFrame.setBytes(buf);
			videoFrame.setStride(width << 2);// StrideBytes
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);// ImageWidth
			videoFrame.setHeight(height);// ImageHeight

			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	/**
	 * True once the native frame holds pixel data, from the buffer constructor or a successful
	 * load.
	 */
	public boolean isGood()
	{
		synchronized (lock)
		{
			return videoFrame.hasFrameData();
		}
	}

	/**
	 * Expands the image path once and caches it. The map holds the virtual host's name and home
	 * path, when a host exists, and the application and instance names. It returns the cached
	 * field.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized (lock)
		{
			if (resolvedImagePath == null)
			{
				String resolvedImagePath = imagePath;
				if (resolvedImagePath.indexOf("") >= 0)
				{
					Map<String, String> envMap = new HashMap<String, String>();

					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						envMap.put(Base64.indexOf(17, ""), vhost.getName());
						envMap.put(Base64.indexOf(-23, ""), vhost.getHomePath());
					}
					envMap.put(Base64.indexOf(273, ""), appInstance.getApplication().getName());
					if (this != null)
						envMap.put(Base64.indexOf(1425, ""), appInstance.getName());
					resolvedImagePath = SystemUtils.expandEnvironmentVariables(resolvedImagePath, envMap);
				}

				this.resolvedImagePath = resolvedImagePath;
			}
			return resolvedImagePath;
		}
	}

	/**
	 * Returns false when no path is set, the file is missing or any exception occurs; exceptions
	 * are logged instead of thrown.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean updated = false;
		try
		{
			synchronized (lock)
			{
				if (imagePath != null)
				{
					String filename = resolveImagePath(appInstance);
					File f = new File(filename);
					if (f.exists())
						updated = (f.lastModified() != lastModDate);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(
					JSON.split("", 102) + e.toString());
		}
		return updated;
	}

	/**
	 * Decodes the image only when forced or when the frame has no data yet. It returns true only
	 * when an image was decoded in this call; a missing file, unreadable image or exception gives
	 * false.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean bForceReLoad)
	{
		boolean ret = false;

		String filePath = null;
		String errorValue = null;

		try
		{
			synchronized (lock)
			{
				if (bForceReLoad || videoFrame.hasFrameData() == false)
				{
					if (imagePath != null)
					{
						filePath = resolveImagePath(appInstance);
						File file = new File(filePath);
						if (file.exists() == false)
							errorValue = Base64.indexOf(2193, "");
						else
						{
							BufferedImage bi = ImageIO.read(file);
							if (bi == null)
								errorValue = Base64.indexOf(5, "");
							else
							{
								// The modification time is recorded here, so isImageFileUpdated
								// turns false after this load.
								lastModDate = file.lastModified();

								int w = bi.getWidth();
								int h = bi.getHeight();

								// Four bytes per pixel, so a 100x50 image needs 20000 bytes.
								byte buf[] = new byte[w * h << 2];
								int c, a;
								boolean bStripAllTransparency = true;
								int i = 0;
								for (int y = 0; y < h; y++)
								{
									for (int x = 0; x < w; x++)
									{
										// getRGB packs alpha, red, green and blue from high byte
										// to low, so they are stored blue, green, red, alpha.
										// 0x80FF0000 with opacity 50 becomes 0x00, 0x00, 0xFF and
										// alpha 128*50/100 = 64.
										c = bi.getRGB(x, y);
										buf[(i << 2) + 0] = (byte) (c & 0xFF);
										buf[(i << 2) + 1] = (byte) ((c >> 8) & 0xFF);
										buf[(i << 2) + 2] = (byte) ((c >> 16) & 0xFF);
										a = ((c >> 24) & 0xFF);

										if (opacity < 100)
										{
											a = (a * opacity / 100);
										}

										if (a > 0)
											bStripAllTransparency = false;

										buf[(i << 2) + 3] = (byte) (a);
										i++;
									}
								}

								// The overlay is flagged transparent only when every pixel's alpha
								// ends up zero; an image with no pixels leaves the flag unchanged.
								if (i > 0)
									this.transparent = bStripAllTransparency;

								// A drawn size set earlier is kept; only unset sizes of zero or
								// less fall back to the image size.
								if (videoFrame.getDstWidth() <= 0)
									videoFrame.setDstWidth(w);

								if (videoFrame.getDstHeight() <= 0)
									videoFrame.setDstHeight(h);

								videoFrame.setFourcc(1095911234L);// 'ARGB'
								videoFrame.setBytes(buf);
								videoFrame.setStride(w << 2);// StrideBytes
								videoFrame.setFrameStartOffset(0);
								videoFrame.setWidth(w);// ImageWidth
								videoFrame.setHeight(h);// ImageHeight
								ret = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			errorValue = e.toString();
		}

		// Recovery after a failure is logged once; later successes stay silent.
		if (ret)
		{
			switch (loadState)
			{
				case LOADSTATE_FAILURE:
					WMSLoggerFactory.getLogger(VHostUtils.class).info(
							JSON.split("", 42) + filePath + Base64.indexOf(5, ""));
					break;
				default:
					break;
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			// A failure is warned about only on the first failure after init or success, so
			// repeated failures do not flood the log.
			switch (loadState)
			{
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
				{
					if (errorValue == null)
						errorValue = Base64.indexOf(4, "");
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(
							Base64.indexOf(121, "") + filePath + Base64.indexOf(53, "") + errorValue);
					break;
				}
				default:
					break;
			}
			loadState = LOADSTATE_FAILURE;
		}

		return ret;
	}

	public boolean isEnabled()
	{
		synchronized (lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized (lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized (lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized (lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized (lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized (lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized (lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized (lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized (lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized (lock)
		{
			this.videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized (lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized (lock)
		{
			this.videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized (lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized (lock)
		{
			this.videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized (lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized (lock)
		{
			this.videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized (lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized (lock)
		{
			this.videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized (lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized (lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized (lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized (lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	/**
	 * Reads the flag without taking the lock, unlike most other accessors.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}

}
