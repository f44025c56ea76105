/*
 * Merges records into block-structured output files and starts a new file once enough records have
 * been written. procHeader builds the output name from the input file name and the id counter, and
 * takes the exchange id, record number and block sequence from the input header; this happens only
 * while no file is open. addRecord, writeHeader and writeTrailer lay out blocks as the single-file
 * writer does, except that the trailer carries the exchange id. addRecord counts records and marks
 * the file closeable. sourceClose then closes it, and closing clears isOpen so the next procHeader
 * picks a new name.
 */
package com.lanvanix.inventory.binary;

import com.lanvanix.inventory.LogWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BinaryMerger {

	
	/**
	 * Output directory path; the file is written at fileName+fName, so the path needs its own
	 * trailing separator.
	 */
	private String fileName = "";
	private int blockSize = 8192;
	private int sequenceNum = 1;
	
	private BufferedWriter output=null;
	private LogWriter LOG=null, TRACE = null;
	
	private int cur_length = 0;
	private int blockSequence =0;
	private int batchSequence=0;
	private boolean isOpen = false;
	private String format = "";
	private int recNum = 0;
	private char[] headerRec = null;
	private int trailLength=0;
	
	private boolean trailerWrote = false;
	private int recPerFile = 0;
	/**
	 * Id placed in the next output name; procHeader advances it after each name it builds.
	 */
	private int idTag=1;
	private String fName = "";
	private int recWritten = 0;
	/**
	 * Set by addRecord once recWritten passes recPerFile and cleared by openFile; sourceClose acts
	 * only while it is true.
	 */
	private boolean isCloseable=false;
	private String type = "1";
	private String exch_id = "";
	/**
	 * Raw exchange-id bytes from header positions 5-14, copied into every trailer.
	 */
	private char[] bin_exch_id = new char[10];
	
	private DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public BinaryMerger(String fName, int bSize, String form, LogWriter lw, LogWriter tw, int typ)
	{
		// Two-digit type tag, e.g. typ 3 gives "03" and typ 123 keeps only "23".
		type = "0"+typ;
		type=type.substring(type.length()-2);
		fileName = fName;
		blockSize = bSize;
		format = form;
		
		LOG=lw;
		TRACE=tw;
		
		if (format.matches("MSC"))
			trailLength = 24;
		else
			trailLength = 24;
		
		
	}
	
	public BinaryMerger(String fName, int bSize, String form, LogWriter lw, LogWriter tw, int typ, int ext_id)
	{
		type = "0"+typ;
		type=type.substring(type.length()-2);
		fileName = fName;
		blockSize = bSize;
		format = form;
		
		LOG=lw;
		TRACE=tw;
		
		if (format.matches("MSC"))
			trailLength = 24;
		else
			trailLength = 24;
		
		idTag = ext_id;
		
	}
	
	public boolean openFile() 
	{
		try
		{
			File dir = new File(fileName);
			// Creates the whole directory path on first use, so a missing output folder does not
			// fail the open.
			if (!(dir.exists() && dir.isDirectory()))
				dir.mkdirs();
			
			output = new BufferedWriter(
					new OutputStreamWriter
					(new FileOutputStream(fileName+fName), "ISO-8859-1")
					);
		}
		catch (Exception e)
		{
			LOG.write("ERROR Opening file "+fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		TRACE.write(fileName+fName+" is Opened.");
		isOpen=true;
		isCloseable = false;
		
		return true;	
	}
	
	private String getTimeStamp()
	{
		Calendar myTime = Calendar.getInstance();
		return df.format(myTime.getTime());
	}
	
	/**
	 * Builds the same 14-digit yyyyMMddHHmmss text by hand; the month gets +1 because
	 * Calendar.MONTH counts from zero.
	 */
	private String getTimeStamp_old()
	{
		Calendar myTime = Calendar.getInstance();
		int yearI=myTime.get(Calendar.YEAR);
		int monthI=myTime.get(Calendar.MONTH)+1;
		int dayI=myTime.get(Calendar.DAY_OF_MONTH);
		int hourI=myTime.get(Calendar.HOUR_OF_DAY);
		int minuteI=myTime.get(Calendar.MINUTE);
		int secondI=myTime.get(Calendar.SECOND);
		myTime=null;
		
		String month="00"+monthI;
		month=month.substring(month.length()-2,month.length());
		
		String day="00"+dayI;
		day=day.substring(day.length()-2,day.length());
		
		String hour="00"+hourI;
		hour=hour.substring(hour.length()-2,hour.length());
		
		String minute="00"+minuteI;
		minute=minute.substring(minute.length()-2,minute.length());
		
		String second="00"+secondI;
		second=second.substring(second.length()-2,second.length());
		
		
		return (""+yearI+month+day+hour+minute+second);
	}
	
	
	public String procHeader(char[] header, String inFileName)
	{
		// While a file is open, every later header is ignored and the current output path is
		// returned, so many inputs merge into one file.
		if (!isOpen)
		{
			String tStamp=getTimeStamp();
			String[] fNameTags = inFileName.split("[.]");
			// Only a name that splits into exactly six dot-separated parts supplies its third part
			// as the timestamp; any other keeps the current time.
			if ( fNameTags.length == 6)
				tStamp = fNameTags[2];
			
			// Format matching here ignores case, while writeHeader matches "MSC" case-sensitively.
			if ( format.toUpperCase().matches("MSC"))
			{
				fName = "S"+fNameTags[1]+"_FMSC_ID";
				String temp="0000"+idTag;
				temp=temp.substring(temp.length()-4);
				fName=fName+type+temp+"_T"+tStamp+".DAT";
			}
			else
			{	
				fName = "S"+fNameTags[1]+"_FSMSC_ID";
				String temp="0000"+idTag;
				temp=temp.substring(temp.length()-4);
				fName=fName+type+temp+"_T"+tStamp+".DAT";
			}
			
			// Exchange id is held in header bytes 5-14 with swapped nibbles
			String tempS="";
			for(int i=5;i<15;i++)
			{
				tempS = "00"+Integer.toHexString(header[i]);
				tempS = tempS.substring(tempS.length()-2);
				// Each byte becomes two hex digits, swapped, e.g. 0x21 gives "12", appended to
				// exch_id.
				tempS = tempS.substring(1)+tempS.substring(0,1);
				exch_id+=tempS;
				bin_exch_id[i-5]=header[i];
			}
			
			// Advanced after use, so the next output file gets the following four-digit id.
			idTag++;
			
			headerRec=header;
			
			String tempString="";
			int asciiVal=0;
			String hexString="";
			for (int i=18;i>14;i--)
			{
				asciiVal=header[i];
				hexString = "00"+Integer.toHexString(asciiVal);
				tempString += hexString.substring(hexString.length()-2, hexString.length());
			}
			
			recNum = Integer.parseInt(tempString);
			
			tempString="";
			for( int i=24;i>22;i--)
			{
				asciiVal=header[i];
				hexString = "00"+Integer.toHexString(asciiVal);
				tempString += hexString.substring(hexString.length()-2, hexString.length());
			}
			
			
			blockSequence = Integer.parseInt(tempString);
			blockSequence--;
		}
		
		return (fileName+fName);
	}
	
	public String procHeader(char[] header, String inFileName, boolean isAmdocsName, boolean isArchive)
	{
		if (!isOpen)
		{
			String tStamp=getTimeStamp();
			String[] fNameTags;
			if (!isAmdocsName)
			{
				fNameTags = inFileName.split("[.]");
				if ( fNameTags.length == 6)
					tStamp = fNameTags[2];
				
				if ( format.toUpperCase().matches("MSC"))
				{
					fName = "S"+fNameTags[1]+"_FMSC_ID";
					String temp="0000"+idTag;
					temp=temp.substring(temp.length()-4);
					fName=fName+type+temp+"_T"+tStamp+".DAT";
				}
				else
				{	
					fName = "S"+fNameTags[1]+"_FSMSC_ID";
					String temp="0000"+idTag;
					temp=temp.substring(temp.length()-4);
					fName=fName+type+temp+"_T"+tStamp+".DAT";
				}
			}
			else
			{
				// With both flags set, the first five characters of the name are dropped before
				// parsing.
				if (isArchive)
					inFileName=inFileName.substring(5);
				
				fNameTags=(inFileName).split("_");
				// Parts split on "_": characters 1-14 of the fourth part become the timestamp, and
				// the third part from index 2 becomes the id, which is then advanced below.
				tStamp=fNameTags[3].substring(1,15);
				idTag=Integer.parseInt(fNameTags[2].substring(2));
				
				// The new name keeps the first two parts, then adds the type, four-digit id and
				// timestamp.
				fName=fNameTags[0]+"_"+fNameTags[1]+"_ID";
				String temp="0000"+idTag;
				temp=temp.substring(temp.length()-4);
				fName=fName+type+temp+"_T"+tStamp+".DAT";
			}
			
			String tempS="";
			for(int i=5;i<15;i++)
			{
				tempS = "00"+Integer.toHexString(header[i]);
				tempS = tempS.substring(tempS.length()-2);
				tempS = tempS.substring(1)+tempS.substring(0,1);
				exch_id+=tempS;
				bin_exch_id[i-5]=header[i];
			}
			
			idTag++;
			
			headerRec=header;
			
			String tempString="";
			int asciiVal=0;
			String hexString="";
			for (int i=18;i>14;i--)
			{
				asciiVal=header[i];
				hexString = "00"+Integer.toHexString(asciiVal);
				tempString += hexString.substring(hexString.length()-2, hexString.length());
			}
			
			recNum = Integer.parseInt(tempString);
			
			tempString="";
			for( int i=24;i>22;i--)
			{
				asciiVal=header[i];
				hexString = "00"+Integer.toHexString(asciiVal);
				tempString += hexString.substring(hexString.length()-2, hexString.length());
			}
			
			
			blockSequence = Integer.parseInt(tempString);
			blockSequence--;
		}
		return (fileName+fName);
	}
	
	public boolean closeFile()
	{
		if (!isOpen)
			return true;
		boolean trailerOk = true;
		if(!trailerWrote)
			trailerOk = writeTrailer();
		
		// Cleared before closing, even if the close fails, so the next procHeader builds a fresh
		// name and addRecord reopens.
		isOpen=false;
		try
		{
			output.close();
		}
		catch ( Exception e)
		{
			LOG.write("ERROR Closing file "+fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		
		TRACE.write(fileName+fName+" is Closed.");
		return trailerOk;
	}
	
	public boolean writeHeader()
	{
		if (!isOpen)
			openFile();
		
		String rNum = "00000000"+recNum;
		rNum = rNum.substring(rNum.length()-8);
		
		blockSequence++;
		String blockSeq = "0000"+blockSequence;
		blockSeq=blockSeq.substring(blockSeq.length()-4);
		
		int cnt=0;
		// Block sequence 7 gives "0007", so byte 24=0x00 and byte 23=0x07.
		for ( int i=24; i>22;i--)
		{
			headerRec[i]=(char)Integer.parseInt(
					blockSeq.substring(cnt, cnt+2), 16
				);
			cnt+=2;
		}
		
		
		cnt=0;
		for ( int i=18; i>14;i--)
		{
			headerRec[i]=(char)Integer.parseInt(
					rNum.substring(cnt, cnt+2), 16
				);
			cnt+=2;
		}
		
		try
		{
			if (format.matches("MSC"))
			{
				output.write(0x29);
			}
			else
			{
				output.write(0xA1);
			}
			
			output.write(0x0);
			output.write(0x0);
			
			output.write(headerRec);
			output.flush();
		}
		catch (Exception e)
		{
			LOG.write("ERROR writing header into file "+fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		
		cur_length =  cur_length+3+headerRec.length;
		trailerWrote=false;
		return true;
	}
	
	public boolean writeTrailer()
	{
		boolean written = true;
		char[] trailer = new char[24];
		
		trailer[0]=0x18;
		trailer[1]=0;
		trailer[2]=0x10;
		// Trailer bytes 3-12 carry the exchange id from procHeader, so procHeader must run before
		// any trailer is written.
		for (int i=0;i<10;i++)
		{
			trailer[i+3]=bin_exch_id[i];
		}
		trailer[13]=0x25;
		trailer[14]=0x46;
		trailer[15]=0x14;
		trailer[16]=0x6;
		trailer[17]=0x12;
		trailer[18]=0x4;
		trailer[19]=0x20;
		
		String rNum = "00000000"+(recNum - 1);
		rNum = rNum.substring(rNum.length()-8);
		
		 int cnt=0;
		for (int i=23; i>19; i--)
		{
			trailer[i]=(char) Integer.parseInt(
					rNum.substring(cnt, cnt+2), 16);
			cnt+=2;
		}
		
		try
		{
			output.write(trailer);
			output.flush();
		}
		catch (Exception e)
		{
			LOG.write("Error writing trailer");
			TRACE.writeStackTrace(e.getStackTrace());
			written = false;
		}
		
		cur_length+=trailer.length;
		//Add padding
		int padding = blockSize - cur_length;
		char[] padChars = new char[padding];
		for(int i=0;i<padChars.length;i++)
			padChars[i]=0xFF;
		
		try
		{
			output.write(padChars);
			output.flush();
		}
		catch ( Exception e)
		{
			LOG.write("Error writing Padding");
			TRACE.writeStackTrace(e.getStackTrace());
			written = false;
		}
		trailerWrote=true;
		cur_length=0;
		return written;
	}
	
	public void setRecPerFile(int rpf)
	{
		recPerFile = rpf;
	}
	
	public void sourceClose()
	{
		// Nothing happens until addRecord has passed recPerFile, so calling this after each source
		// file only splits output at a source boundary.
		if (isCloseable)
		{
			closeFile();
			// Reset so the next file counts its records from zero.
			recWritten=0;
		}
	}
	
	public boolean addRecord(char[] recHead, char[] recBody)
	{
		if (!isOpen)
			openFile();
		
		if (cur_length+3+recBody.length>blockSize-trailLength )
		{
			if (!writeTrailer())
				return false;
		}
		
		if (cur_length == 0)
			writeHeader();
		
		String rNum="00000000"+recNum;
		rNum = rNum.substring(rNum.length()-8);
		int cnt = 0;
		for (int i=3;i>=0; i--)
		{
			recBody[i]=(char) Integer.parseInt(rNum.substring(cnt, cnt+2),16);
			cnt+=2;
		}
		
		try
		{
			output.write(recHead);
			output.write(recBody);
			output.flush();
		}
		catch (Exception e)
		{
			LOG.write("ERROR writing header into file "+fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		cur_length=cur_length+recBody.length+3;
		
		recNum++;
		
		recWritten++;
		// The test is strictly greater, so with recPerFile 1000 the file becomes closeable after
		// record 1001.
		if (recWritten > recPerFile)
			isCloseable = true;
		return true;
	}
	
	
	 
}
