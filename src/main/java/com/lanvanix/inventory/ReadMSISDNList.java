/*
 * Loads a list of three-field, semicolon-separated lines into two two-level TreeMaps. One map is
 * indexed by a leading prefix of the second field and the other by a prefix of the first, and each
 * leaf maps the full number to the third field. processList must run before the getters, which
 * return the live maps or null when empty; close empties both maps. Problems go to LOG, while bad
 * lines and per-submap counts go to TRACE.
 */
package com.lanvanix.inventory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class ReadMSISDNList
{
  private String fileName = "";
  private TreeMap imsiMap = new TreeMap();
  private TreeMap msisdnMap = new TreeMap();

  private LogWriter LOG = null;
  private LogWriter TRACE = null;

  private List innerList = new ArrayList();

  /**
   * These are the prefix lengths used as outer keys; the constructor always replaces both
   * defaults.
   */
  private int msisdn_depth = 4;
  private int imsi_depth = 11;

  /**
   * Scratch reference for each newly created submap, shared by both maps.
   */
  private TreeMap innerMap = null;
  private int imsiCnt = 0;
  private int msisdnCnt = 0;

  public ReadMSISDNList(String inFile, LogWriter l, LogWriter t, int m_depth, int i_depth)
  {
    this.fileName = inFile;
    this.LOG = l;
    this.TRACE = t;

    this.msisdn_depth = m_depth;
    this.imsi_depth = i_depth;
  }

  public boolean processList() {
    String fLine = "";
    boolean eof = false;
    BufferedReader lst = null;
    String[] items = null;
    String key = "";
    
    try {
      lst = new BufferedReader(new InputStreamReader(new FileInputStream(new File(this.fileName))));
    }
    catch (Exception ex) {
      this.LOG.write(new StringBuffer().append("Error opening List File - ").append(this.fileName).toString());
      this.TRACE.writeStackTrace(ex.getStackTrace());
      return false;
    }
    try
    {
      while (!eof) {
        fLine = "";
        try {
          fLine = lst.readLine();
          // At end of file readLine returns null and trim throws. The catch turns that into eof,
          // as it does any read error, so the method still returns true with the lines read so
          // far.
          fLine = fLine.trim();
        } catch (Exception ioe) {
          eof = true;
        }

        if (fLine == null) {
          eof = true;
        }
        else
        {
          // line format: IMSI;MSISDN;value
          items = fLine.split(";");
          // split drops trailing empty fields, so "a;b;" or a blank line yields fewer than three
          // items and is logged as a wrong line.
          if (items.length == 3)
          {
            // entries are grouped into sub maps keyed by a number prefix
            if (items[1].length() > this.msisdn_depth) 
                key = items[1].substring(0, this.msisdn_depth);
            else key = items[1];

            // With depth 4, the number 4917012345 is filed in submap "4917", and numbers no longer
            // than the depth are their own key. A repeated number overwrites its earlier value.
            if (this.msisdnMap.containsKey(key)) {
              ((TreeMap)this.msisdnMap.get(key)).put(items[1], items[2]);
            } else {
              this.innerMap = new TreeMap();
              this.innerMap.put(items[1], items[2]);
              this.msisdnMap.put(key, this.innerMap);
            }
            
            
            // With depth 11, the number 123456789012345 is filed under "12345678901".
            if (items[0].length() > this.imsi_depth) 
                key = items[0].substring(0, this.imsi_depth);
            else key = items[0];

            if (this.imsiMap.containsKey(key)) {
              ((TreeMap)this.imsiMap.get(key)).put(items[0], items[2]);
            } else {
              this.innerMap = new TreeMap();
              this.innerMap.put(items[0], items[2]);
              this.imsiMap.put(key, this.innerMap);
            }
            
          }
          else {
            this.LOG.write(new StringBuffer().append("ERROR wrong line in the list file ").append(this.fileName).toString());
            this.TRACE.write(new StringBuffer().append("ERROR line: ").append(fLine).toString());
          }
        }
      }
    } catch (Exception e) {
      this.LOG.write("ERROR reading the file!");
      this.TRACE.writeStackTrace(e.getStackTrace());
      return false;
    } finally {
      try {
        lst.close();
      } catch (Exception ce) {
      }
    }

    // Counts distinct leaf keys, so numbers overwritten above are counted once.
    this.msisdnCnt = 0;
    Iterator iter = this.msisdnMap.keySet().iterator();
    while (iter.hasNext()) {
      String subKey = (String)iter.next();
      this.TRACE.write(new StringBuffer().append("MSISDN SubMap: ").append(subKey).append(" has ").append(((TreeMap)this.msisdnMap.get(subKey)).size()).append(" entry.").toString());
      this.msisdnCnt += ((TreeMap)this.msisdnMap.get(subKey)).size();
    }
    this.TRACE.write(new StringBuffer().append("Total MSISDNs read: ").append(this.msisdnCnt).append(" into ").append(this.msisdnMap.size()).append(" subMap.").toString());

    this.imsiCnt = 0;
    iter = this.imsiMap.keySet().iterator();
    while (iter.hasNext()) {
      String subKey = (String)iter.next();
      this.TRACE.write(new StringBuffer().append("IMSI SubMap: ").append(subKey).append(" has ").append(((TreeMap)this.imsiMap.get(subKey)).size()).append(" entry.").toString());
      this.imsiCnt += ((TreeMap)this.imsiMap.get(subKey)).size();
    }
    this.TRACE.write(new StringBuffer().append("Total IMSIs read: ").append(this.imsiCnt).append(" into ").append(this.imsiMap.size()).append(" subMap.").toString());

    return true;
  }

  /**
   * Returns the internal map itself, so a later close() also empties what the caller holds.
   */
  public TreeMap getMSISDNs()
  {
    if (this.msisdnMap.size() > 0) {
      return this.msisdnMap;
    }
    return null;
  }

  public TreeMap getIMSIs()
  {
    if (this.imsiMap.size() > 0) {
      return this.imsiMap;
    }
    return null;
  }

  /**
   * After this both getters return null until processList runs again.
   */
  public void close() {
    this.imsiMap.clear();
    this.msisdnMap.clear();
  }
}
