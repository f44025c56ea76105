/*
 * Writes records into a file of fixed-size blocks, with characters encoded as ISO-8859-1 so that
 * each char from 0 to 255 becomes one byte. procHeader must run first: it keeps the template
 * header and reads the starting record number and block sequence from it. addRecord then opens the
 * file if needed, starts each block with writeHeader, and ends a block with writeTrailer when the
 * next record would not fit. closeFile finishes the last block. cur_length is shared by all three
 * writers to track how full the current block is.
 */
package com.lanvanix.inventory.binary;

import com.lanvanix.inventory.LogWriter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class BinaryCreator {

	
	private String fileName = "";
	private int blockSize = 8192;
	private int sequenceNum = 1;
	
	private BufferedWriter output=null;
	private LogWriter LOG=null, TRACE = null;
	
	/**
	 * Chars already written into the current block; 0 means the next record must first get a
	 * header.
	 */
	private int cur_length = 0;
	private int blockSequence =0;
	private int batchSequence=0;
	private boolean isOpen = false;
	private String format = "";
	private int recNum = 0;
	/**
	 * Template header from procHeader; writeHeader rewrites its record-number and block-sequence
	 * bytes on every block.
	 */
	private char[] headerRec = null;
	private int trailLength=0;
	
	private boolean trailerWrote = false;
	
	public BinaryCreator(String fName, int bSize, String form, LogWriter lw, LogWriter tw)
	{
		fileName = fName;
		blockSize = bSize;
		format = form;
		
		LOG=lw;
		TRACE=tw;
		
		// Both branches reserve 24 chars, the size of the trailer built by writeTrailer, at the
		// end of every block.
		if (format.matches("DX2_MSC"))
			trailLength = 24;
		else
			trailLength = 24;
		
		
	}
	
	public boolean openFile()
	{
		try
		{
			output = new BufferedWriter(
					new OutputStreamWriter
					(new FileOutputStream(fileName), "ISO-8859-1")
					);
		}
		catch (Exception e)
		{
			LOG.write("ERROR Opening file "+fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		
		TRACE.write(fileName+" is Opened.");
		isOpen=true;
		return true;	
	}
	
	
	
	public void procHeader(char[] header)
	{
		// The caller's array is kept, not copied, so later writeHeader calls change it in place.
		headerRec=header;
		
		// Record number is stored as BCD in bytes 15-18, most significant byte last
		String tempString="";
		int asciiVal=0;
		String hexString="";
		for (int i=18;i>14;i--)
		{
			asciiVal=header[i];
			hexString = "00"+Integer.toHexString(asciiVal);
			tempString += hexString.substring(hexString.length()-2, hexString.length());
		}
		
		// The hex digits are read as decimal, e.g. bytes 18..15 = 0x00,0x00,0x01,0x23 give
		// "00000123" and so 123.
		recNum = Integer.parseInt(tempString);
		
		// Block sequence is stored as BCD in bytes 23-24
		tempString="";
		for( int i=24;i>22;i--)
		{
			asciiVal=header[i];
			hexString = "00"+Integer.toHexString(asciiVal);
			tempString += hexString.substring(hexString.length()-2, hexString.length());
		}
		
		blockSequence = Integer.parseInt(tempString);
		// Stepped back one so that the first writeHeader, which increments first, reuses the
		// header's own sequence.
		blockSequence--;
	}
	
	public boolean closeFile()
	{
		if (!isOpen)
			return true;
		
		boolean trailerOk = true;
		// Finishes a partly filled block with trailer and padding, unless a trailer already ended
		// the last block.
		if(!trailerWrote)
			trailerOk = writeTrailer();
		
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
		
		TRACE.write(fileName+" is Closed.");
		return trailerOk;
	}
	
	public boolean writeHeader()	
	{
		if (!isOpen)
			openFile();
		
		// Each two decimal digits become one byte, e.g. recNum 123 gives "00000123", so byte
		// 18=0x00, 17=0x00, 16=0x01, 15=0x23.
		String rNum = "00000000"+recNum;
		rNum = rNum.substring(rNum.length()-8);
		
		blockSequence++;
		String blockSeq = "0000"+blockSequence;
		blockSeq=blockSeq.substring(blockSeq.length()-4);
		
		int cnt=0;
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
			if (format.matches("DX2_MSC"))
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
		}
		catch (Exception e)
		{
			LOG.write("ERROR writing header into file "+fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		
		// The 3 counts the lead char and two zero chars written before headerRec.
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
		trailer[3]=0x63;
		trailer[4]=7;
		trailer[5]=0x99;
		trailer[6]=0x69;
		trailer[7]=0x10;
		trailer[8]=0xF0;
		trailer[9]=0xFF;
		trailer[10]=0xFF;
		trailer[11]=0xFF;
		trailer[12]=0xFF;
		
		trailer[13]=0x25;
		trailer[14]=0x46;
		trailer[15]=0x14;
		trailer[16]=0x6;
		trailer[17]=0x12;
		trailer[18]=0x4;
		trailer[19]=0x20;
		
		// recNum was already advanced past the last written record, so recNum-1 is that record.
		String rNum = "00000000"+(recNum-1);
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
		// Reset so the next addRecord opens a new block with a header.
		cur_length=0;
		return written;
	}
	
	public boolean addRecord(char[] recHead, char[] recBody)
	{
		if (!isOpen)
			openFile();
		
		// Reserves trailer room, e.g. blockSize 8192, cur_length 8100, body 70: 8100+3+70 = 8173 >
		// 8168, so the block is closed first.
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
		// Stamps the record number into the caller's recBody, least significant byte first: 123
		// gives recBody[0]=0x23, [1]=0x01.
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
		// The fixed 3 is counted for recHead, both here and in the size check above.
		cur_length=cur_length+recBody.length+3;
		
		recNum++;
		return true;
	}
	
	
	 
}
