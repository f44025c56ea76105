/*
 * Decodes BER tag-length-value records from a reader in which each char holds one byte, and
 * encodes such tag trees back out. getNextStructure reads one root tag, decodes its value through
 * a child instance, and walks every constructed child recursively, collecting all tags in a
 * TreeMap keyed by fullPath. writeTreeMap takes such a map, groups the tags by path depth, sums
 * lengths from the deepest level upward, and then writes the headers and values top-down. While
 * decoding, every byte consumed is appended to recordAsBytes. The static helpers build single tags
 * and turn a time tag into a Calendar.
 */
package com.lanvanix.inventory.asn1;

import com.lanvanix.inventory.error.sbxException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

public class ASN1BERTool  {
	
	private InputStreamReader input = null;
	/**
	 * Tag value that the root read by getNextStructure must have; any other value throws "Invalid
	 * Tag".
	 */
	private int rootTag = 0x30;
	private TreeMap records = new TreeMap();
	public int recordNumber = 0;
	private String parentTag = "root";
	/**
	 * Only the three-argument constructor sets this; on a default-constructed instance
	 * decodeNextTag returns null, so such an instance serves only the helper and writing methods.
	 */
	private boolean initialized = false;
	private int indent=0;
	private TreeMap tags = null;
	/**
	 * Written tags grouped by depth; the index is the count of '/' in fullPath, so only levels 0
	 * to 9 exist.
	 */
	private TreeMap[] levelMap = null;
	/**
	 * Maps parentTag and each constructed fullPath to its content length in bytes, held as a
	 * decimal String.
	 */
	private TreeMap parentLengths = null;
	private OutputStreamWriter output = null;
	/**
	 * First byte of the last root tag decoded; writeParent emits it as the root tag, so a fresh
	 * instance writes 0x30.
	 */
	private char rootByte = 0x30;
	/**
	 * Every byte this instance has read since getNextStructure last cleared it; null until the
	 * first read.
	 */
	private byte[] recordAsBytes = null;
	
	public ASN1BERTool(InputStreamReader inputReader,int tag,String ParentTag) {
		// for reading tags in input stream
		this.input = inputReader;
		this.rootTag = tag;
		this.parentTag = ParentTag;
		initialized = true;		
	}
	
	public ASN1BERTool() {
		// for helper classes / functions
		initialized = false;
	}
	
	/**
	 * The decoding loops stop on this, so they depend on ready() turning false once the
	 * ByteArrayInputStream behind the reader is used up.
	 */
	public boolean notEof() throws ASN1Exception {
		try {
			return input.ready();
		} catch (Exception e) {
			throw new ASN1Exception("ERROR - Unable to determine EOF state!");
		}
	}
	
	/**
	 * Reads one tag, its length and its value, appending each piece to recordAsBytes; with isRoot
	 * the first tag byte is also kept as rootByte.
	 */
	public ASN1Tag decodeNextTag(boolean isRoot) throws ASN1Exception {
		int read=0;
		boolean is2Byte = false;
		char[] readBytes = new char[1];
		char[] tagBytes = null;
		
		if (initialized == false) return null;
		
		try	{
			read = input.read(readBytes);
		} catch (Exception e) {
			throw new ASN1Exception("ERROR reading InputStream");
		}

		if (read <= 0) throw new ASN1Exception("Could not read InputStream");
		storeInputBytes(readBytes);
		if (isRoot)	rootByte = readBytes[0];		
			
		// A first byte whose low five bits are all ones takes exactly one more tag byte; longer
		// tag numbers are not followed.
		is2Byte = chk2ByteTag(readBytes[0]);
		if (is2Byte) {
			tagBytes = new char[2];
			tagBytes[0] = readBytes[0];			
			readBytes = new char[1];
			try {
				read = input.read(readBytes);
			} catch (Exception e) {
				throw new ASN1Exception("ERROR reading InputStream");				
			}
            storeInputBytes(readBytes);            
			if (read <= 0) throw new ASN1Exception("Could not read InputStream");
			tagBytes[1] = readBytes[0];			
		} else	{
			tagBytes = new char[1];
			tagBytes[0] = readBytes[0];			
		}
		
		char[] lengthBytes = null;		
		readBytes = new char[1];
		try {
			read = input.read(readBytes);
		} catch (Exception e)	{
			throw new ASN1Exception("ERROR reading InputStream");
		}
        storeInputBytes(readBytes);        
		if (read <= 0) throw new ASN1Exception("Could not read InputStream");
		
	//Add code to check for invalid/unrecognized
	//tag and length formats.
			
		int recordLength = readBytes[0];
		// Short form uses values under 128 as the length itself. In long form the low seven bits
		// count the length octets, at most four, read as one big-endian number; for example 0x82
		// 0x01 0x2C gives hex "012c", which is 300. A first byte of 0x80 asks for zero octets, so
		// the read returns 0 and the method throws.
		if (recordLength < 128) {
			lengthBytes = new char[1];
			lengthBytes[0] = readBytes[0];
		} else {
			int lenLength = recordLength - 128;
			if (lenLength > 4) throw new ASN1Exception("Unsupported length format");
			readBytes = new char[lenLength];
			try	{
				read = input.read(readBytes);
			} catch (Exception e)	{
				throw new ASN1Exception("ERROR reading InputStream");
			}			
            storeInputBytes(readBytes);            
			if (read <= 0) throw new ASN1Exception("Could not read InputStream");
			String hexLen = "";
			for (int i=0; i < readBytes.length; i++)	{
				// Each octet is padded to two hex digits so that zero octets keep their place in
				// the number.
				String tmpStr = "00" + Integer.toHexString(readBytes[i]);
				tmpStr = tmpStr.substring(tmpStr.length() - 2);
				hexLen = hexLen + tmpStr;				
			}
			long parsedLength = Long.parseLong(hexLen,16);
			// Four octets can exceed the int range, for example 0xFFFFFFFF, and such lengths are
			// rejected here.
			if (parsedLength > Integer.MAX_VALUE) throw new ASN1Exception("Unsupported length format");
			recordLength = (int)parsedLength;
		}			
		char[] tagValue = readValue(recordLength);
        // required for permanent storage of the entire record (storeInputBytes)
        storeInputBytes(tagValue);        
		return (new ASN1Tag(tagBytes,tagValue,parentTag));
	}
	
	/**
	 * Reads exactly length chars, at most 8192 per call, because a single read may return fewer. A
	 * zero length returns an empty array; input that ends first throws.
	 */
	private char[] readValue(int length) throws ASN1Exception {
		int chunkSize = Math.min(length, 8192);
		CharArrayWriter buffer = new CharArrayWriter(chunkSize);
		char[] chunk = new char[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int read;
			try	{
				read = input.read(chunk, 0, Math.min(remaining, chunk.length));
			} catch (Exception e)	{
				throw new ASN1Exception("ERROR reading InputStream");
			}
			if (read <= 0) throw new ASN1Exception("Could not read InputStream");
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toCharArray();
	}
	
	/**
	 * True for 31, 63, … 255, which are the bytes whose low five bits are all ones and which BER
	 * uses to mark a tag number continued in later bytes.
	 */
	private boolean chk2ByteTag(char tagByte) {
		int byteValue = tagByte;
		boolean is2Byte = false;
		for (int i=31; i < 256; i+=32)	{
			if (byteValue == i)	{
				is2Byte = true;
				break;
			}
		}
		return is2Byte;		
	}
	
	/**
	 * Constructed lengths, and primitive lengths above 127, always use long form: 5 gives
	 * {0x81,0x05}, 300 gives "00012c" trimmed to "012c" and so {0x82,0x01,0x2C}, and 0 gives
	 * {0x81,0x00}. Primitive lengths up to 127 take one byte.
	 */
	public char[] createLengthBytes(int length, boolean isConstructed) {
		char[] lenBytes = null;
		String sLen = "";
		if (isConstructed) {			
			sLen = "000" + Integer.toHexString(length);
			// keeps an even number of hex digits, at least four: one length octet per two digits
			sLen = sLen.substring(Math.min(sLen.length()-4, 2 + sLen.length() % 2));
			// A leading "00" pair means the length fits in one octet, so 0x81 plus the last two
			// digits is used; for example 0xff gives "00ff" and so {0x81,0xFF}.
			if (!sLen.substring(0,2).equals("00"))	{
				lenBytes = new char[1 + sLen.length()/2];
				lenBytes[0] = (char)(0x80 + sLen.length()/2);
				for (int i=1; i < lenBytes.length; i++) lenBytes[i] = (char)Integer.parseInt(sLen.substring(2*i-2,2*i),16);
			}
			else {
				lenBytes = new char[2];
				lenBytes[0] = 0x81;
				lenBytes[1] = (char)Integer.parseInt(sLen.substring(2),16);
			}
		}
		else {
			if (length > 127)	{
				sLen = "000"+Integer.toHexString(length);
				sLen = sLen.substring(Math.min(sLen.length()-4, 2 + sLen.length() % 2));
				if (!sLen.substring(0,2).equals("00"))	{
					lenBytes = new char[1 + sLen.length()/2];
					lenBytes[0] = (char)(0x80 + sLen.length()/2);
					for (int i=1; i < lenBytes.length; i++) lenBytes[i] = (char)Integer.parseInt(sLen.substring(2*i-2,2*i),16);
				}
				else {
					lenBytes = new char[2];
					lenBytes[0] = 0x81;
					lenBytes[1] = (char)Integer.parseInt(sLen.substring(2),16);
				}
			}
			else	{
				lenBytes = new char[1];
				lenBytes[0] = (char)length;
			}
		}
		return lenBytes;		
	}
	
	/**
	 * Clears recordAsBytes and reads the root tag from this reader, so recordAsBytes ends up
	 * holding the whole root record. Direct children are filed under parentTag and constructed
	 * ones recurse through processConstructed. ASN1Exception propagates on a wrong root tag or a
	 * short read.
	 */
	public TreeMap getNextStructure() throws ASN1Exception {
		// Read the root tag structure from the stream 
		// and process all underlying tags

		recordAsBytes = null;		
		ASN1Tag rootAsn1Tag = decodeNextTag(true);
		ASN1BERTool merRecord = null;
		byte[] constructedBytes;		
		ASN1Tag nextmerTag = null;
		tags = new TreeMap();
		
		if (rootAsn1Tag.tag != rootTag)
			throw new ASN1Exception("Invalid Tag");
		// The value chars are narrowed to bytes and read again through ISO-8859-1, which maps each
		// byte back to the same char.
		constructedBytes = new byte[rootAsn1Tag.length];
		for (int i = 0; i < rootAsn1Tag.length; i++) constructedBytes[i] = (byte)rootAsn1Tag.value[i];	
		try	{
			merRecord = new ASN1BERTool(new InputStreamReader(new ByteArrayInputStream(constructedBytes),"ISO-8859-1"),rootTag, parentTag);
		} catch (Exception e)	{
			throw new ASN1Exception("ERROR Opening byteInputStream for root Record");
		}
		while (merRecord.notEof())	{
			nextmerTag = merRecord.decodeNextTag(false);	
			// fullPath as index of tags to make sure no overwrites occur
			tags.put(nextmerTag.fullPath,nextmerTag);			
			if (!nextmerTag.isPrimitive)	{
				processConstructed(nextmerTag,parentTag+"/"+nextmerTag.tag);
			}
		}
		return tags;
	}
	
	/**
	 * Runs the same walk one level down, using a reader over asnTag's value labelled with path.
	 * Its tags go into the shared tags map, and the path grows by '/' plus each tag number.
	 */
	private void processConstructed(ASN1Tag asnTag,String path) throws ASN1Exception {		
		byte[] constructedBytes = new byte[asnTag.length];
		indent++;
		ASN1BERTool internalTags = null;
		ASN1Tag nextTag = null;		
		for (int i = 0; i < asnTag.length; i++) constructedBytes[i] = (byte)asnTag.value[i];
		try	{
			internalTags = new ASN1BERTool(new InputStreamReader(new ByteArrayInputStream(constructedBytes),"ISO-8859-1"),0x30, path);
		} catch (Exception e)	{}
		while (internalTags.notEof()) {
			nextTag = internalTags.decodeNextTag(false);
			// fullPath as index of tags to make sure no overwrites occur
			tags.put(nextTag.fullPath,nextTag);		
			if (!nextTag.isPrimitive) {
				processConstructed(nextTag,path + "/" + nextTag.tag);				
			}
		}		
		indent--;
	}
	
	/**
	 * The steps must run in this order: tags are filed by depth first, then lengths are summed
	 * from level 9 up to 1 so that a constructed tag's total is complete before it is added to its
	 * parent, and then the tree is written from parentTag down.
	 */
	public void writeTreeMap(TreeMap outMap,OutputStreamWriter osw) throws ASN1Exception {
		String keyTag = "";
		ASN1Tag innerTag = null;
		Iterator iter = null;
		ASN1BERTool tool = new ASN1BERTool();
		tags = outMap; // constructed tags are looked up in the record being written
		levelMap = new TreeMap[10];
		for (int i=0; i < levelMap.length; i++) {
			levelMap[i] = new TreeMap();
		}		
		output = osw;
		parentLengths = new TreeMap();
		iter = outMap.keySet().iterator();
		String parents = parentTag;
		parentLengths.put(parentTag,"0");
		
		// level the tags
		while (iter.hasNext()) {
			keyTag = (String)iter.next();
			innerTag = (ASN1Tag)outMap.get(keyTag);
			if (!innerTag.isPrimitive) parentLengths.put(innerTag.fullPath,"0");
			levelMap[getLevel(innerTag.fullPath)].put(innerTag.fullPath,innerTag);
		}
		
		// calculate the record lengths
		for (int i=levelMap.length-1; i > 0; i--) {
			if (levelMap[i].size() > 0) {
				iter = levelMap[i].keySet().iterator();
				while (iter.hasNext()) {
					String key = (String)iter.next();
					innerTag = (ASN1Tag)levelMap[i].get(key);
					// A primitive tag adds its full encoding, as getAsCharArray returns it, to its
					// parent's total.
					if (innerTag.isPrimitive) {
						String pLen = (String)parentLengths.get(innerTag.parentTag);

						int tmpLen = Integer.parseInt(pLen);
						tmpLen = innerTag.getAsCharArray().length + tmpLen;										
						parentLengths.put(innerTag.parentTag,Integer.toString(tmpLen));
					}
					else {
						String pLen = (String)parentLengths.get(innerTag.parentTag);
						String myLen = (String)parentLengths.get(innerTag.fullPath);
						// The header is sized with the same long-form length that writeParent
						// writes later, so the sums match the bytes written.
						int myHeadLength = innerTag.getByteTag().length + tool.createLengthBytes(Integer.parseInt(myLen), true).length;
						int tmpLen = Integer.parseInt(pLen) + Integer.parseInt(myLen) + myHeadLength;
						parentLengths.put(innerTag.parentTag,Integer.toString(tmpLen));
					}
				}
			}
		}
		
		// write the data		
		try	{			
			writeParent(parentTag);			
			iter = levelMap[1].keySet().iterator();						
			while (iter.hasNext()) {
				String key = (String)iter.next();
				innerTag = (ASN1Tag)levelMap[1].get(key);
				writeTag(key,1,innerTag.fullPath);				
			}			
		} catch (Exception e) {
			throw new ASN1Exception("Error writing output!");
		}
	}
	
	/**
	 * Writes the tag stored under tagName at level. A constructed tag writes its header and then,
	 * in key order, each tag one level deeper whose parentTag matches myParentTag, recursing the
	 * same way.
	 */
	public void writeTag(String tagName,int level,String myParentTag) throws IOException {
		// get the Tag at the given level
		ASN1Tag tag = (ASN1Tag)levelMap[level].get(tagName);
		
		// if the tag is primitive, write it into the stream
		if (tag.isPrimitive) {
			output.write(tag.getAsCharArray());
			output.flush();
		}
		// if the tag is constructed, write the preceding data and 
		// write all underlying tags.
		else {
			writeParent(tag.fullPath);
			int nextLevel = level + 1;
			Iterator iter = levelMap[nextLevel].keySet().iterator();			
			while (iter.hasNext()) {				
				String key = (String)iter.next();				
				ASN1Tag newTag = (ASN1Tag)levelMap[nextLevel].get(key);				
				// matches() treats myParentTag as a regular expression that must match the whole
				// parentTag.
				if (newTag.parentTag.matches(myParentTag)) {
					writeTag(newTag.fullPath,nextLevel,newTag.fullPath);
				}					
			}
		}
	}
	
	
	/**
	 * Writes a constructed header: rootByte for the root and the stored tag bytes otherwise,
	 * followed by the summed length in long form.
	 */
	public void writeParent(String myTag) throws IOException	{
		int len = 0;
		ASN1BERTool tool = new ASN1BERTool();
		// This compares references, so only the parentTag String object itself selects the root
		// byte; writeTreeMap passes that field directly.
		if (myTag == parentTag) {
			output.write(rootByte);				
		}
		else {
			ASN1Tag innerTag = (ASN1Tag)tags.get(myTag);
			output.write(innerTag.getByteTag());			
		}
		len = Integer.parseInt((String)parentLengths.get(myTag));
		output.write(tool.createLengthBytes(len,true));
		output.flush();
	}
	
	/**
	 * Depth is the number of '/' separators, so "root" is 0 and "root/48/2" is 2.
	 */
	private int getLevel(String fullPath) {
		String[] tmp = fullPath.split("/");
		return (tmp.length -1);
	}
	
	/**
	 * Parses the first 2*tagLength hex digits of newDate into tagLength value bytes; for example
	 * "5F3A" with tagLength 2 gives {0x5F,0x3A}. The tag byte is 0x80 plus tagID, a
	 * context-specific primitive tag. Short or non-hex input becomes sbxException.
	 */
	public static ASN1Tag createDateTag(int tagID,String newDate,int tagLength,String parentTag) throws sbxException	{
				
		String tempS = "";
		char[] timeBytes = new char[tagLength];			
		
		try {	
			for(int i = 0; i < (tagLength * 2); i = i+2)	{
				tempS = "00" + newDate.substring(i,i+2);
				tempS = tempS.substring(tempS.length()-2);
				timeBytes[i/2] = (char)Integer.parseInt(tempS,16);
			}
			char[] tagBytes = new char[1];		
			tagBytes[0] = (char)(128 + tagID);
			return	(new ASN1Tag(tagBytes,timeBytes,parentTag));				
		}
		catch (Exception e)	{
			throw new sbxException("TimeFormatting ERROR");
		}		
	}
	
	public static ASN1Tag createStringTag(int tagID,String newString,int tagLength,String parentTag) throws sbxException	{
		
		char[] newBytes = newString.toCharArray();		
		
		try {
			char[] tagBytes = null;
			// Tag numbers below 31 fit in the first byte; larger ones use the 0x9f marker followed
			// by tagID as a single byte.
			if (tagID < 31) {
				tagBytes = new char[1];
				tagBytes[0] = (char)(128+ tagID);
			}
			else	{	
				tagBytes = new char[2];
				tagBytes[0] = 0x9f;
				tagBytes[1] = (char)tagID;
			}
			
			// The parent path is always prefixed with "root/".
			return	(new ASN1Tag(tagBytes,newBytes,"root/"+parentTag));				
		}
		catch (Exception e)	{
			throw new sbxException("TimeFormatting ERROR");
		}		
	}
	
	/**
	 * Cuts at the last '/', so "root/48/2" gives "root/48"; a path with no '/' makes substring
	 * throw.
	 */
	public static String getParentTag(String fullPath)	{
		return fullPath.substring(0,fullPath.lastIndexOf("/"));
	}
	
	/**
	 * Bytes {0x01,0x00} give hex "0100", which is 256 seconds and so 256000 ms. An empty value, or
	 * more than eight bytes, fails in parseLong.
	 */
	public static Calendar DateTagToCalendar(ASN1Tag dataTag)	{		
		// the tag value holds the unix time in seconds as big-endian bytes
		String unixTime = "";
		String tempS = "";
		char[] timeTAG = dataTag.value;
		for (int i = 0; i < timeTAG.length; i++)	{
			tempS = "00" + Integer.toHexString(timeTAG[i]);
			tempS = tempS.substring(tempS.length()-2);
			unixTime = unixTime + tempS;			
		}
		Calendar myCal = Calendar.getInstance();
		myCal.setTimeInMillis(Long.parseLong(unixTime,16)*1000);
		return myCal;
		
	}
    
    /**
     * Narrows each char to a byte and appends it by building a combined array and copying that
     * into a fresh recordAsBytes.
     */
    private void storeInputBytes(char[] inBytes) {
     // used in decodeNextTag to store a complete record in a byte array
        byte[] tempBytes = new byte[inBytes.length];
        for (int i=0;i<inBytes.length;i++) {
            tempBytes[i] = (byte)inBytes[i];
        }
        if (recordAsBytes != null) {
            // append the new bytes to the stored ones
            byte[] newArray = new byte[recordAsBytes.length+tempBytes.length];
            System.arraycopy(recordAsBytes,0,newArray,0,recordAsBytes.length);
            System.arraycopy(tempBytes,0,newArray,recordAsBytes.length,tempBytes.length);
            recordAsBytes = new byte[recordAsBytes.length+tempBytes.length];
            System.arraycopy(newArray,0,recordAsBytes,0,newArray.length);
        }
        else {
            recordAsBytes = new byte[tempBytes.length];
            System.arraycopy(tempBytes,0,recordAsBytes,0,tempBytes.length);
        }
    }
    
    /**
     * Returns the stored array itself, so changes made by a caller reach it; the result is null
     * before any read.
     */
    public byte[] getRecordAsBytes() {
        return recordAsBytes;
    }
}
