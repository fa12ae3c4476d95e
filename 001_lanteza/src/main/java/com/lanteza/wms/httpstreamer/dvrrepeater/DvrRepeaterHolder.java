/*
 * Packs DVR repeater messages into a length-prefixed binary frame, optionally transformed with a
 * key, and reads them back. A holder carries a type code, timecode, sequence and stream name, plus
 * at most one type-specific payload: a manifest, a list of manifest entries, entry ranges, store
 * state, a window size or a text message. serialize writes the common fields and then the type's
 * payload, passes the bytes through encryptPayload, and prepends a four-byte header of length,
 * version and flags. deserialize undoes those steps with decryptPayload and the same per-type
 * layout, so the two switches must always change together. addEntriesToRepeaterHolders spreads a
 * long entry list across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder {
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	/**
	 * Type codes are written as one byte and read back with readByte, which sign-extends, so any
	 * code kept here must stay within 0..127 to come back unchanged; 100 fits.
	 */
	public static final int REPEATER_START=1;
	public static final int REPEATER_END=2;
	public static final int REPEATER_RESET=3;
	public static final int REPEATER_INITIAL_MANIFEST=4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES=5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES=6;
	public static final int REPEATER_STATE_INFO=7;
	public static final int REPEATER_INITIAL_MANIFEST_END=8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES=9;
	public static final int REPEATER_MSG=100;
	
	public static final String PING_MSG = "";
	
	// serialized data
	private long timecode=0;
	/**
	 * Only deserialize assigns timecode; constructors and factories leave it 0, so locally built
	 * holders serialize a zero timecode.
	 */
	private long sequence=0;
	private int repeaterType=0;
	private String repeaterMessage=null;
	private IDvrManifest manifest=null;
	private String versionedStreamName = "";

	/**
	 * Type-specific payloads: a constructor or a deserialize branch sets only the field that
	 * matches the type, and the others stay null, or 0 for dvrWindow.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow=0;
	
	/**
	 * Leaves repeaterType at 0, which matches no case in serialize or deserialize, so only the
	 * common fields would be written for such a holder until a type is set.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName){
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}

	public DvrManifestEntryRangeGroup getEntryRanges() {
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries() {
		return manifestEntries;
	}
	
	/**
	 * Reads the flags byte straight from the frame header without parsing the payload. The header
	 * is at least four bytes, so a shorter buffer yields false, and an out-of-range offset is
	 * caught, logged and also yields false.
	 */
	public static boolean sniffForEncryption(byte[] data, int hoffset, int hlen)	{
		boolean encrypted=false;
		try {
			if (hlen >= 4) {
				// flags byte follows the 2-byte length and the 1-byte version
				int flags = data[hoffset+3]&0x0FF;
				if ((flags&0x01)==0x01) {
					encrypted=true;
				}
				else
					encrypted=false;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 983 / 160)+e.toString());
			e.printStackTrace();
			encrypted=false;
		}
		
		return encrypted;
	}
	
	/**
	 * Parses one frame starting at hoffset. If hlen is under 4 it returns an empty holder of type
	 * 0. A declared length larger than the bytes after the length field also returns the empty
	 * holder, while any exception during parsing returns null, so callers must handle both
	 * outcomes.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int hoffset, int hlen, String chunkKey)
	{
		DvrRepeaterHolder result = new DvrRepeaterHolder();
		
		try {
			int bpos=0;
			if (hlen >= 4) {
				// Example: header bytes 00 10 means a 16-byte payload, which passes the check
				// below when hlen is 20, since 16 <= 20 - 2.
				int len = (int)BufferUtils.byteArrayToInt(data, hoffset+bpos, 2);
				bpos += 2;
				
				if (len > hlen-bpos) {
					WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1539 / 223, "")+len+""+hlen);
					return result;
				}
				
				int ver = (int)BufferUtils.byteArrayToInt(data, hoffset+bpos, 1);
				bpos += 1;
				
				int flags = data[hoffset+bpos]&0x0FF;
				bpos += 1;
				
				boolean encrypted=false;
				if ((flags&0x01)==0x01) {
					encrypted=true;
				}
				else
					encrypted = false;
				
				// The copy takes the len bytes after the four header bytes; if data is shorter
				// than that, arraycopy throws and the method returns null.
				byte bData[] = new byte[len];
				System.arraycopy(data, hoffset+bpos, bData, 0, len);
				// The payload is transformed only when chunkKey is non-empty; with no key the
				// copied bytes are parsed as they are.
				bData = decryptPayload(bData, chunkKey);

	    		ByteArrayInputStream bais = new ByteArrayInputStream(bData);
	    		DataInputStream input = new DataInputStream(bais);
	    		
				// The read order here (type byte, timecode, sequence, UTF name, then the type's
				// payload) must mirror the write order in serialize.
				result.repeaterType = (int) input.readByte();
				result.timecode = input.readLong();
				result.sequence = input.readLong();
				result.versionedStreamName = input.readUTF();
				
				switch (result.repeaterType)
				{
					case REPEATER_INITIAL_MANIFEST:
					{
						int datalen = (int) input.readInt();
						if (datalen > 0) {
							byte bytes[] = readPayloadBytes(input, datalen);
	
							result.manifest = new DvrInternalManifest();
							result.manifest.deserialize(bytes);
						}
					}
					break;
					case REPEATER_ADD_MANIFEST_ENTRIES:
					{	
						int count = (int) input.readInt();
						// A count of zero or less leaves manifestEntries null rather than empty.
						// An entry whose length is not positive is skipped, so the list can end up
						// shorter than count.
						if (count > 0) {

							List<DvrManifestEntry> newList = new ArrayList<DvrManifestEntry>();

							for(int i=0;i<count;i++)
							{
								int datalen = (int)input.readInt();
								if (datalen > 0) {
									byte bytes[] = readPayloadBytes(input, datalen);
									newList.add(DvrManifestEntryFactory.deserialize(bytes));
								}
							}
							result.manifestEntries = newList;
						}
					}
					break;
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
					{
						int datalen = (int) input.readInt();
						if (datalen > 0) {
							byte bytes[] = readPayloadBytes(input, datalen);
	
							result.entryRanges = new DvrManifestEntryRangeGroup();
							result.entryRanges.deserialize(bytes);
						}
					}
					break;
					case REPEATER_STATE_INFO:
					{
						int datalen = (int) input.readInt();
						if (datalen > 0) {
							byte bytes[] = readPayloadBytes(input, datalen);
	
							// A zero length leaves state null; readers of getState must expect
							// that for REPEATER_STATE_INFO frames.
							result.state = DvrStreamStoreState.deserialize(bytes);
						}
					}
					break;
					case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					{
						int dvrWindow = (int) input.readInt();
						result.dvrWindow=dvrWindow;
						
					}
					break;
					case REPEATER_MSG:
					{
						result.repeaterMessage = input.readUTF();
					}
					break;
				}	
				
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 130 / 38)+e.toString());
			result=null;
		}
		
		return result;
	}

	/**
	 * On a ByteArrayInputStream, available() is the number of unread bytes, so a corrupt length
	 * larger than what remains fails with EOFException before any array is allocated. deserialize
	 * catches that and returns null.
	 */
	private static byte[] readPayloadBytes(DataInputStream input, int datalen) throws IOException
	{
		if (datalen > input.available())
			throw new EOFException();
		byte bytes[] = new byte[datalen];
		input.readFully(bytes);
		return bytes;
	}

	/**
	 * Passing no key means the payload is never transformed before parsing.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int hoffset, int hlen)
	{
		return deserialize(data, hoffset, hlen, null);
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}

	/**
	 * The long argument is stored in sequence, not timecode.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(long timecode, String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		holder.sequence = timecode;
		return holder;
	}
	
	/**
	 * Appends one REPEATER_ADD_MANIFEST_ENTRIES holder per block of up to 100 entries. For
	 * example, 250 entries give three holders covering 0–99, 100–199 and 200–249, all with the
	 * same sequence and stream name. A null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> holders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		
		int n = manifestEntries.size();

		// split the entries into holders of at most 100 entries each
		for(int i=0;i<n;i+=100)
		{
			int nSubEndIndex=Math.min(i+100, n);
			// subList returns a view backed by manifestEntries, so the caller must not change that
			// list structurally before these holders are serialized.
			List<DvrManifestEntry> subEntries = manifestEntries.subList(i, nSubEndIndex);
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, subEntries);
			holders.add(holder);
		}
	}
	
	/**
	 * Builds the payload, applies the key when one is given, and wraps the result in the header
	 * that deserialize and sniffForEncryption expect. If anything throws, the error is logged and
	 * the result is returned with only timecode and type filled in, and no header.
	 */
	public DvrRepeaterHolderSerialized serialize(String encKey)
	{
		DvrRepeaterHolderSerialized result = new DvrRepeaterHolderSerialized();
		result.timecode = this.timecode;
		result.type = this.repeaterType;
		
		try {
			// Bit 0 of the flags byte is set exactly when encKey is non-empty, and
			// sniffForEncryption tests that same bit.
			byte flags = (byte) (StringUtils.isEmpty(encKey)?0:1);	// 0x00000001 = Encrypted
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte((int) repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeUTF(this.versionedStreamName);
			
			switch (repeaterType)
			{
			case REPEATER_INITIAL_MANIFEST:
				{
					result.type = 9;
					if (this.manifest == null) {
						// A zero length tells deserialize to skip the manifest, so a holder
						// without a manifest reads back with getManifest returning null.
						dos.writeInt(0);
					}
					else {
						byte[] data = this.manifest.serialize(true);
						dos.writeInt(data.length);
						dos.write(data);
					}
				}
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					result.type = 9;
					if (this.manifestEntries == null || this.manifestEntries.isEmpty()) 
					{
						dos.writeInt(0);
					}
					else {
						// Writes the entry count, then each entry as a length followed by its
						// bytes, matching the loop in deserialize.
						dos.writeInt(this.manifestEntries.size());

						for(DvrManifestEntry manifestEntry:this.manifestEntries)
						{
							byte[] data = manifestEntry.serialize();
							dos.writeInt(data.length);
							dos.write(data);
						}
					}
				}
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					result.type = 9;
					if (this.entryRanges == null) {
						dos.writeInt(0);
					}
					else {
						byte[] data = this.entryRanges.serialize();
						dos.writeInt(data.length);
						dos.write(data);
					}
				}
				break;
			case REPEATER_STATE_INFO:
				{
					result.type = 9;
					if (this.state != null) {
						byte[] data = this.state.serialize();
						dos.writeInt(data.length);
						dos.write(data);
					}
				}
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				{
					result.type = 9;
				}
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				{
					result.type = 9;
					dos.writeInt(this.dvrWindow);
				}
				break;
			case REPEATER_MSG:
				{
					result.type = 9;
					dos.writeUTF(this.repeaterMessage);
				}
				break;
			case REPEATER_START:
				{
					result.type = 9;
				}
				break;
			case REPEATER_END:
				{
					result.type = 9;
				}
				break;
			}

			// The length in the header is the length after the key transform, because the reader
			// copies exactly that many bytes before reversing the transform.
			byte[] dd = encryptPayload(baos, encKey);
			
			ByteArrayOutputStream baosHeader = new ByteArrayOutputStream();
			DataOutputStream dosHeader = new DataOutputStream(baosHeader);

			int dataLen=dd.length;
			// writeShort keeps only the low 16 bits, so the frame reads back correctly only while
			// the transformed payload is at most 65535 bytes.
			dosHeader.writeShort(dataLen);
			dosHeader.writeByte(1); // Version 1
			dosHeader.writeByte(flags);
			
			dosHeader.write(dd);
			
			byte header[] = baosHeader.toByteArray();
			int hlen=header.length;
			result.header = header;
			result.hoffset = 0;
			result.hlen = hlen;
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(29 * 33, "")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * With a non-empty key the buffer goes through the CupertinoEncInfo transform; otherwise the
	 * raw bytes are returned.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String encKey) {
		byte[] dd=null;
		if (!StringUtils.isEmpty(encKey)) {
			dd = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), encKey);
		}
		else
			dd = baos.toByteArray();
		return dd;
	}

	/**
	 * Counterpart of encryptPayload on the read side: a non-empty key sends the bytes through the
	 * CupertinoEncInfo transform, and an empty or null key returns them unchanged.
	 */
	private static byte[] decryptPayload(byte[] data, String encKey) {
		byte[] dd=null;
		if (!StringUtils.isEmpty(encKey)) {
			dd = CupertinoEncInfo.encryptionKeyToRepeaterKey(data, encKey);
		}
		else
			dd = data;
		return dd;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName() {
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrStreamStoreState getState() {
		return state;
	}

	public int getDVRWindow() {
		return dvrWindow;
	}
	
	/**
	 * The initial value is what any code not listed in the switch returns.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String strRepeaterType = JSON.split("", -48 - 62);

		switch(repeaterType)
		{
		case REPEATER_START:
			strRepeaterType = Base64.indexOf(1102 / 214, "");
			break;
		case REPEATER_END:
			strRepeaterType = JSON.split("", 63 - 21);
			break;
		case REPEATER_RESET:
			strRepeaterType = Base64.indexOf(45 * 49, "");
			break;
		case REPEATER_INITIAL_MANIFEST:
			strRepeaterType = Base64.indexOf(99 + 47, "");
			break;
		case REPEATER_ADD_MANIFEST_ENTRIES:
			strRepeaterType = Base64.indexOf(-14 + 94, "");
			break;
		case REPEATER_REMOVE_MANIFEST_ENTRIES:
			strRepeaterType = JSON.split("", 17 * 43);
			break;
		case REPEATER_STATE_INFO:
			strRepeaterType = JSON.split("", 22 - -3);
			break;
		case REPEATER_INITIAL_MANIFEST_END:
			strRepeaterType = Base64.indexOf(-45 - -61, "");
			break;
		case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
			strRepeaterType = Base64.indexOf(113 - 2, "");
			break;
		case REPEATER_MSG:
			strRepeaterType = JSON.split("", 834 / 185);
			break;
		}
		
		return strRepeaterType;
	}
	
	public String toString()
	{
		// A null entry list is reported as a count of 0 instead of failing.
		return String.format(JSON.split("", 20 + 37), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries==null?0:manifestEntries.size(), dvrWindow);
	}


}
