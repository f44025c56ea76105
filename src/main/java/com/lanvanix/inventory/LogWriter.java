/*
 * Appends timestamped lines to a daily file named logFileName plus '.' and the month and day, so
 * on 7 March the default path becomes log/logfile.0307. Each call opens that file in append mode,
 * creates any missing parent directories, writes one line of the form time: [section] - text, and
 * closes everything again, so nothing stays open between calls. Both write methods are
 * synchronized on the instance, which orders lines from threads sharing one LogWriter. The
 * stack-trace helpers pass each frame through write.
 */
package com.lanvanix.inventory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class LogWriter
{
    /**
     * This base path is relative to the working directory. The date suffix is added on every
     * write, so a new file starts when the day changes.
     */
    String logFileName = "log/logfile";
    int type = 0;
    boolean serverPresent = false;
    
    public LogWriter() {
        this.serverPresent = false;
    }
    
    public LogWriter(final String logFile, final int typ) {
        this.logFileName = logFile;
        this.serverPresent = false;
        this.type = typ;
    }
    
    /**
     * Writes one tab-indented line per frame under the given section; a null array writes nothing.
     * write already handles IOException, so this catch only meets runtime failures such as a null
     * frame, and reports them on the console.
     */
    public void writeStackTrace(final StackTraceElement[] ste, final String taskName) {
        if (ste == null) {
            return;
        }
        for (int i = 0; i < ste.length; ++i) {
            try {
                this.write(new StringBuffer().append("\t").append(ste[i].toString()).toString(), taskName);
            }
            catch (Exception ex) {
                System.out.println("ERROR Writing stacktrace");
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Same as above, with the section fixed to MAIN.
     */
    public void writeStackTrace(final StackTraceElement[] ste) {
        if (ste == null) {
            return;
        }
        for (int i = 0; i < ste.length; ++i) {
            try {
                this.write(new StringBuffer().append("\t").append(ste[i].toString()).toString(), "MAIN");
            }
            catch (Exception ex) {
                System.out.println("ERROR Writing stacktrace");
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Logs the message first and then each frame under MAIN. A null message is written as the text
     * "null", because StringBuffer.append renders null that way.
     */
    public void writeEXCEPTION(final Exception ex) {
        if (ex == null) {
            return;
        }
        this.write(ex.getMessage());
        final StackTraceElement[] ste = ex.getStackTrace();
        for (int i = 0; i < ste.length; ++i) {
            try {
                this.write(new StringBuffer().append("\t").append(ste[i].toString()).toString(), "MAIN");
            }
            catch (Exception e) {
                System.out.println("ERROR Writing stacktrace");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Uses the fixed section MAIN and otherwise behaves like write(String, String).
     */
    public synchronized void write(final String logLine) {
        final String section = "MAIN";
        String tempString = "";
        String dateSuffix = "";
        try {
            // One Calendar reading supplies both the file date and the line's time, so a line
            // written around midnight lands in the file that matches its own timestamp.
            Calendar myCalendar = Calendar.getInstance();
            // log file name gets an MMdd suffix
            tempString = new StringBuffer().append("00").append(Integer.toString(myCalendar.get(Calendar.MONTH) + 1)).toString();
            // Calendar.MONTH counts from 0, hence the +1. Padding with "00" and keeping the last
            // two characters turns 3 into "03".
            dateSuffix = tempString.substring(tempString.length() - 2, tempString.length());
            tempString = new StringBuffer().append("00").append(Integer.toString(myCalendar.get(Calendar.DAY_OF_MONTH))).toString();
            dateSuffix = new StringBuffer().append(dateSuffix).append(tempString.substring(tempString.length() - 2, tempString.length())).toString();
            final File lFile = new File(new StringBuffer().append(this.logFileName).append(".").append(dateSuffix).toString());
            final File dir = lFile.getParentFile();
            // getParentFile is null for a bare file name. If mkdirs fails, the FileOutputStream
            // below throws and the line is not written.
            if (dir != null && (!dir.exists() || !dir.isDirectory())) {
                dir.mkdirs();
            }
            // The true flag appends, so earlier lines of the same day are kept.
            final FileOutputStream fos = new FileOutputStream(lFile, true);
            final OutputStreamWriter osw = new OutputStreamWriter(fos);
            final BufferedWriter logWrite = new BufferedWriter(osw);
            // Each time field is zero-padded, so 9:05:03.7 becomes "09:05:03:007".
            String hour = new StringBuffer().append("00").append(myCalendar.get(Calendar.HOUR_OF_DAY)).toString();
            hour = hour.substring(hour.length() - 2, hour.length());
            String minute = new StringBuffer().append("00").append(myCalendar.get(Calendar.MINUTE)).toString();
            minute = minute.substring(minute.length() - 2, minute.length());
            String seconds = new StringBuffer().append("00").append(myCalendar.get(Calendar.SECOND)).toString();
            seconds = seconds.substring(seconds.length() - 2, seconds.length());
            String millisec = new StringBuffer().append("000").append(myCalendar.get(Calendar.MILLISECOND)).toString();
            millisec = millisec.substring(millisec.length() - 3, millisec.length());
            final String mDate = new StringBuffer(hour).append(":").append(minute).append(":").append(seconds).append(":").append(millisec).toString();
            final String myLine = new StringBuffer().append(mDate).append(": [").append(section).append("] - ").append(logLine).toString();
            try {
                logWrite.write(myLine);
                logWrite.newLine();
            }
            finally {
                // Closing in finally releases the file even when the write fails, and closing the
                // BufferedWriter flushes the line.
                logWrite.close();
                osw.close();
                fos.close();
            }
            myCalendar = null;
        }
        catch (IOException ioe) {
            // Failures are printed to standard error only; callers are never told that a line was
            // not written.
            ioe.printStackTrace();
        }
    }
    
    public synchronized void write(final String logLine, final String section) {
        // Same steps as write(String), but with the caller's section inside the brackets.
        String tempString = "";
        String dateSuffix = "";
        try {
            Calendar myCalendar = Calendar.getInstance();
            // log file name gets an MMdd suffix
            tempString = new StringBuffer().append("00").append(Integer.toString(myCalendar.get(Calendar.MONTH) + 1)).toString();
            dateSuffix = tempString.substring(tempString.length() - 2, tempString.length());
            tempString = new StringBuffer().append("00").append(Integer.toString(myCalendar.get(Calendar.DAY_OF_MONTH))).toString();
            dateSuffix = new StringBuffer().append(dateSuffix).append(tempString.substring(tempString.length() - 2, tempString.length())).toString();
            final File lFile = new File(new StringBuffer().append(this.logFileName).append(".").append(dateSuffix).toString());
            final File dir = lFile.getParentFile();
            if (dir != null && (!dir.exists() || !dir.isDirectory())) {
                dir.mkdirs();
            }
            final FileOutputStream fos = new FileOutputStream(lFile, true);
            final OutputStreamWriter osw = new OutputStreamWriter(fos);
            final BufferedWriter logWrite = new BufferedWriter(osw);
            String hour = new StringBuffer().append("00").append(myCalendar.get(Calendar.HOUR_OF_DAY)).toString();
            hour = hour.substring(hour.length() - 2, hour.length());
            String minute = new StringBuffer().append("00").append(myCalendar.get(Calendar.MINUTE)).toString();
            minute = minute.substring(minute.length() - 2, minute.length());
            String seconds = new StringBuffer().append("00").append(myCalendar.get(Calendar.SECOND)).toString();
            seconds = seconds.substring(seconds.length() - 2, seconds.length());
            String millisec = new StringBuffer().append("000").append(myCalendar.get(Calendar.MILLISECOND)).toString();
            millisec = millisec.substring(millisec.length() - 3, millisec.length());
            final String mDate = new StringBuffer(hour).append(":").append(minute).append(":").append(seconds).append(":").append(millisec).toString();
            final String myLine = new StringBuffer().append(mDate).append(": [").append(section).append("] - ").append(logLine).toString();
            try {
                logWrite.write(myLine);
                logWrite.newLine();
            }
            finally {
                logWrite.close();
                osw.close();
                fos.close();
            }
            myCalendar = null;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
