/*
 * Writes records in BER form into numbered data files inside an output directory. The caller first
 * calls logicalOpenFile to build the next file name from an input file name. addRecord then opens
 * that file on first use and writes each TreeMap record through an ASN1BERTool. When more than
 * recPerFile records have gone into the current file, sourceClose closes it and resets the
 * per-file count. The next logicalOpenFile call can then build a new name. isOpen, fName and the
 * record counters are shared across these calls, so the name must be built before the first
 * addRecord.
 */
package com.lanvanix.inventory.asn1;

import com.lanvanix.inventory.LogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TreeMap;

public class ASN1Merger
{
    /**
     * fName is appended to this directory path with no separator, so it must end with one for the
     * files to land inside the directory that openFile creates.
     */
    private String fileName = "";
    private OutputStreamWriter output = null;
    private LogWriter LOG = null;
    private LogWriter TRACE = null;
    private boolean isOpen = false;
    private String format = "";
    /**
     * recNum counts records across every file of this merger, while recWritten counts only those
     * in the current file.
     */
    private int recNum = 0;
    private int recPerFile = 0;
    private int idTag = 1;
    private String fName = "";
    private int recWritten = 0;
    /**
     * Set by addRecord once the per-file limit is passed, cleared by openFile, and checked by
     * sourceClose.
     */
    private boolean isCloseable = false;
    private String type = "1";
    private ASN1BERTool asnTool = null;
    private DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

    public ASN1Merger(String mName, String frmt, LogWriter lw, LogWriter tw, int typ)
    {
        // Keeps the last two digits of the zero-padded type: 3 gives "03", 12 gives "012" and then
        // "12", and 123 gives "23".
        type = "0"+typ;
        type = type.substring(type.length()-2);
        fileName = mName;
        format = frmt;
        LOG = lw;
        TRACE = tw;
    }

    public ASN1Merger(String mName, String frmt, LogWriter lw, LogWriter tw, int typ, int extId)
    {
        type = "0"+typ;
        type = type.substring(type.length()-2);
        fileName = mName;
        format = frmt;
        LOG = lw;
        TRACE = tw;
        idTag = extId;
    }

    public boolean openFile()
    {
        try {
            File dir = new File(fileName);
            if(!dir.exists() || !dir.isDirectory())
                dir.mkdirs();
            // Without append mode, a file that already has this name is truncated. ISO-8859-1
            // writes each char from 0 to 255 as a single byte, so BER octets held as chars reach
            // the file unchanged.
            output = new OutputStreamWriter(new FileOutputStream(fileName+fName), "ISO-8859-1");
            asnTool = new ASN1BERTool();
        } catch (Exception e) {
            LOG.write("ERROR Opening file "+fileName);
            TRACE.writeStackTrace(e.getStackTrace());
            return false;
        }
        TRACE.write(fileName+fName+" is Opened.");
        this.isOpen = true;
        this.isCloseable = false;
        return true;
    }

    private String getTimeStamp()
    {
        Calendar myTime = Calendar.getInstance();
        return df.format(myTime.getTime());
    }

    private String getTimeStamp_old()
    {
        Calendar myTime = Calendar.getInstance();

        int yearI = myTime.get(Calendar.YEAR);
        int monthI = myTime.get(Calendar.MONTH)+1;
        int dayI = myTime.get(Calendar.DAY_OF_MONTH);
        int hourI = myTime.get(Calendar.HOUR_OF_DAY);
        int minuteI = myTime.get(Calendar.MINUTE);
        int secondI = myTime.get(Calendar.SECOND);
        myTime = null;

        String month = "00"+monthI;
        month = month.substring(month.length()-2,month.length());
        String day = "00"+dayI;
        day = day.substring(day.length()-2,day.length());
        String hour = "00"+hourI;
        hour = hour.substring(hour.length()-2,hour.length());
        String minute = "00"+minuteI;
        minute = minute.substring(minute.length()-2,minute.length());
        String second = "00"+secondI;
        second = second.substring(second.length()-2,second.length());

        return yearI+month+day+hour+minute+second;
    }

    /**
     * The name is rebuilt only while no file is open, so an open file keeps its name. The input
     * must have at least two dot-separated parts, or the fNameTags[1] lookup throws.
     */
    public String logicalOpenFile(String inFileName)
    {
        if(!isOpen) {
            String tStamp = getTimeStamp();
            
            String[] fNameTags = inFileName.split("[.]");
            if(fNameTags.length == 6)
                tStamp = fNameTags[2];
            
            // With input "a.X.TS.b.c.d", format "ab", type "03" and idTag 7, the result is
            // "SX_FAB_ID030007_TTS.DAT". With other than six parts, the current time is used
            // instead of "TS".
            fName = "S" + fNameTags[1] + "_F" + format.toUpperCase() + "_ID";
            String temp = "0000" + idTag;
            temp = temp.substring(temp.length() - 4);
            fName += type + temp + "_T" + tStamp + ".DAT";
        }
        return fileName+fName;
    }

    public String logicalOpenFile(String inFileName, boolean isAmdocs, boolean isArchive)
    {
        if(!isOpen) {
            String tStamp = getTimeStamp();
            if(!isAmdocs) {
                String[] fNameTags = inFileName.split("[.]");
                if(fNameTags.length == 6)
                    tStamp = fNameTags[2];
                
                fName = "S" + fNameTags[1] + "_F" + format.toUpperCase() + "_ID";
                String temp = "0000" + idTag;
                temp = temp.substring(temp.length() - 4);
                fName += type + temp + "_T" + tStamp + ".DAT";
            } else {
                if(isArchive) {
                    // The substring call throws for names shorter than five characters.
                    if(inFileName.substring(0,5).compareTo("ARCH_") == 0) {
                        inFileName = inFileName.substring(5);
                    } else {
                        TRACE.write(inFileName+" is not an ARCHIVE!");
                    }
                }
                
                String[] fNameTags = inFileName.split("_");
                if(fNameTags.length == 4) {
                    String[] suffix = fNameTags[3].split("[.]");
                    // A fourth part "T123.DAT" splits on the dot to "T123", and dropping the first
                    // character gives timestamp "123".
                    tStamp = suffix[0].substring(1);
                }
                fName = fNameTags[0] + "_" + fNameTags[1] + "_ID";
                // This overwrites the idTag field, so later names reuse it. For example,
                // "ID030007" parses to 30007, which is padded to "000030007" and cut to "0007".
                idTag = Integer.parseInt(fNameTags[2].substring(2));
                String temp = "0000" + idTag;
                temp = temp.substring(temp.length() - 4);
                fName += type + temp + "_T" + tStamp + ".DAT";
            }
        }
        return fileName+fName;
    }

    public boolean closeFile()
    {
        if(!isOpen)
            return true;
        // The flag is cleared before close is attempted, so even a failed close counts as closed.
        // The next addRecord then reopens under the same fName.
        isOpen = false;
        try {
            output.close();
        } catch (Exception e) {
            LOG.write("ERROR Closing file "+fileName);
            TRACE.writeStackTrace(e.getStackTrace());
            return false;
        }
        TRACE.write(fileName+fName+" is Closed.");
        return true;
    }

    public void setRecPerFile(int rpf)
    {
        recPerFile = rpf;
    }

    public void sourceClose()
    {
        if(isCloseable) {
            this.closeFile();
            recWritten = 0;
        }
    }

    public boolean addRecord(TreeMap asn1Record)
    {
        // openFile uses the fName from the most recent logicalOpenFile call.
        if(!isOpen)
            this.openFile();

        try {
            asnTool.writeTreeMap(asn1Record,output);
        } catch (Exception e) {
            LOG.write("ERROR writing header into file "+fileName+fName);
            TRACE.writeStackTrace(e.getStackTrace());
            return false;
        }
        recNum++;
        recWritten++;
        // With recPerFile 100, the file becomes closeable only after the 101st record.
        if(recWritten > recPerFile)
            isCloseable = true;
        return true;
    }
}
