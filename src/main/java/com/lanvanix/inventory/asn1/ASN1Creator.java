/*
 * Writes encoded records to a file opened through ISO-8859-1, so each char from 0 to 255 becomes
 * one byte. addRecord opens the file on first use, then writes, flushes and counts one record.
 * Failures are logged and returned as false rather than thrown. closeFile does nothing before a
 * successful open.
 */
package com.lanvanix.inventory.asn1;

import com.lanvanix.inventory.LogWriter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class ASN1Creator	{

	private String fileName = "";	
	private int blockSize = 8192;	
	private int sequenceNum = 1;
	private BufferedWriter output = null;
	private LogWriter LOG = null;
	private LogWriter TRACE = null;
	private int cur_length = 0;
	private int blockSequence = 0;
	private int batchSequence = 0;
	private boolean isOpen = false;
	private String format = "";
	private int recNum = 0;
	private char[] headerRec = null;
	private int trailLength = 0;
	private boolean trailerWrote = false;

	public ASN1Creator(String name, LogWriter log, LogWriter trace)	{
		fileName = name;
		LOG = log;
		TRACE = trace;
	}

	public boolean openFile()	{
		try {
			output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),"ISO-8859-1")); 
		}
		catch (Exception e)	{
			LOG.write("ERROR Opening file " + fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		TRACE.write(fileName + " is Opened.");
		isOpen = true;
		return true;
	}

	public boolean closeFile()	{
		if (!isOpen) return true;
		try	{
			output.close();
		}
		catch (Exception e)	{
			LOG.write("ERROR Closing file " + fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		TRACE.write(fileName + " is Closed.");
		return true;
	}

	/**
	 * If openFile fails, output stays null, so the write throws, is caught, and the call returns
	 * false without counting the record.
	 */
	public boolean addRecord(char[] asn1Record) {
		if (!isOpen) openFile();
		try	{			
			output.write(asn1Record);
			output.flush();			
		}
		catch (Exception e)	{
			LOG.write("ERROR writing header into file " + fileName);
			TRACE.writeStackTrace(e.getStackTrace());
			return false;
		}
		recNum++;
		return true;
	}	
}
