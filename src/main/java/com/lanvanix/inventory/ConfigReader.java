/*
 * Loads an INI-style file into a sorted map from section name to a sorted map of parameter to
 * value, and answers lookups from it. getConfig must run first; until then every lookup reports a
 * missing section. While reading, values whose lowercased name ends in passwd or user are run
 * through Coder.decode. Section names other than HKP, ORACLE and SERVER are also kept in file
 * order, and getCollectDirs and getArchiveDirs walk that list to gather each section's localDir or
 * archiveDir.
 */
package com.lanvanix.inventory;

import com.lanvanix.inventory.error.sbxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ConfigReader
{
  private String configFile = "";
  private LogWriter Log = null;
  /**
   * getConfig adds to this map without clearing it, so a second call merges into the entries
   * already read.
   */
  private Map confMap = new TreeMap();
  /**
   * Holds non-system section names in file order; a header that appears twice is listed twice.
   */
  private ArrayList sections = new ArrayList();
  private final String[] sysSect = { "HKP", "ORACLE", "SERVER" };
  private ArrayList sysSections = new ArrayList();
  private Coder code = new Coder();

  public ConfigReader(String confFile)
  {
    this.configFile = confFile;
    this.Log = new LogWriter();
  }

  public ConfigReader(String confFile, LogWriter lgw)
  {
    this.configFile = confFile;
    this.Log = lgw;
  }

  public void main(String[] args)
  {
    ConfigReader conf = new ConfigReader("conf.ini");
  }

  public boolean getConfig()
  {
    boolean ret = false;
    String fLine = "";
    for (int i = 0; i < this.sysSect.length; i++) {
      this.sysSections.add(this.sysSect[i]);
    }
    this.sections.clear();
    Map internalMap = new TreeMap();
    String sectionName = "";
    String ParamName = "";
    String ParamValue = "";

    boolean eof = false;

    File cFile = null;
    BufferedReader confReader = null;
    FileInputStream fis = null;
    InputStreamReader isr = null;
    try
    {
      cFile = new File(this.configFile);

      fis = new FileInputStream(cFile);
      isr = new InputStreamReader(fis);

      // If the file cannot be opened, the method logs and returns false before parsing, so the
      // streams closed later are never null.
      confReader = new BufferedReader(isr);
    } catch (IOException e) {
      this.Log.write("Unable to Open File", "getConfig");

      return false;
    }try
    {
      while (!eof)
      {
        fLine = "";
        try
        {
          // A read error ends the loop just like end of file, keeping what was parsed so far.
          fLine = confReader.readLine();
        } catch (Exception ioe) {
          eof = true;
        }

        if (fLine == null) { eof = true;
        } else
        {
          // Lines of only spaces trim to "" and fall through every test below, since they neither
          // start with '[' nor contain '='.
          if (fLine.length() > 0) {
            fLine = fLine.trim();
            if (!fLine.startsWith("#"))
            {
              if (fLine.startsWith("[")) {
                // Takes the text between '[' and the first ']'. A header without ']' makes
                // substring throw, and the outer catch then returns false. System sections are
                // kept out of sections, but their parameters still go into confMap.
                sectionName = fLine.substring(1, fLine.indexOf("]"));
                if (!this.sysSections.contains(sectionName)) {
                  this.sections.add(sectionName);
                }
              }
              else if (sectionName.length() > 0) {
                // Parameters before the first header are dropped, as are lines with no '=' or with
                // '=' first (pos 0).
                int pos = fLine.indexOf("=");
                if (pos > 0) {
                  // Name and value are not trimmed around '=', so "user = x" gives the name "user
                  // " and the value " x". That name then fails the decode test below.
                  ParamName = fLine.substring(0, pos);
                  ParamValue = fLine.substring(pos + 1, fLine.length());
                  // credentials are stored encoded in the config file
                  if ((ParamName.toLowerCase().matches(".*passwd")) || 
                    (ParamName.toLowerCase().matches(".*user"))) {
                    // Names match by suffix in any case, for example DbUser or ORAPASSWD. A value
                    // that is not valid hex decodes to "".
                    ParamValue = Coder.decode(ParamValue);
                  }
                  // A section repeated later in the file reuses its map, so its parameters merge
                  // and a repeated name keeps the last value.
                  if (!this.confMap.containsKey(sectionName)) {
                    internalMap = new TreeMap();
                    internalMap.put(ParamName, ParamValue);
                    this.confMap.put(sectionName, internalMap);
                  } else {
                    internalMap = (TreeMap)this.confMap.get(sectionName);
                    internalMap.put(ParamName, ParamValue);
                    this.confMap.put(sectionName, internalMap);
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      return false;
    } finally {
      try {
        confReader.close();
        isr.close();
        fis.close();
      } catch (Exception e1) {
        System.out.println("Unable to close readStreams!");
      }
    }

    // confMap is never null here, so any read that gets this far returns true, even when no
    // parameters were found.
    if (this.confMap != null) {
      ret = true;
    }
    try
    {
      confReader.close();
      isr.close();
      fis.close();
    } catch (Exception e) {
      System.out.println("Unable to close readStreams!");
    }
    return ret;
  }

  /**
   * Lenient lookup: a missing section or key is logged and answered with "", the same result as a
   * key set to nothing.
   */
  public String getConfEntry(String section, String key)
  {
    Map internalMap = new TreeMap();
    if (this.confMap.containsKey(section)) {
      internalMap = (TreeMap)this.confMap.get(section);
      if (internalMap.containsKey(key)) {
        String value = internalMap.get(key).toString();
        if (value != null) {
          return value;
        }

        return "";
      }
      this.Log.write(new StringBuffer().append("Invalid config request: [").append(section).append("] - ").append(key).append("  No such key").toString(), "getConfEntry");

      return "";
    }

    this.Log.write(new StringBuffer().append("Invalid config request: [").append(section).append("] - ").append(key).append("  No such section").toString(), "getConfEntry");

    return "";
  }

  /**
   * Strict form of getConfEntry: the same two misses are logged and then raised as sbxException,
   * with a message naming the key or the section.
   */
  public String getConfString(String section, String key)
    throws sbxException
  {
    Map internalMap = new TreeMap();
    if (this.confMap.containsKey(section)) {
      internalMap = (TreeMap)this.confMap.get(section);
      if (internalMap.containsKey(key)) {
        String value = internalMap.get(key).toString();
        if (value != null) {
          return value;
        }
        throw new sbxException(new StringBuffer().append("ERROR-CONFIG: ").append(key).append(" was empty in section ").append(section).toString());
      }
      this.Log.write(new StringBuffer().append("Invalid config request: [").append(section).append("] - ").append(key).append("  No such key").toString(), "getConfEntry");

      throw new sbxException(new StringBuffer().append("ERROR-CONFIG: ").append(key).append(" was not found in section ").append(section).toString());
    }
    this.Log.write(new StringBuffer().append("Invalid config request: [").append(section).append("] - ").append(key).append("  No such section").toString(), "getConfEntry");

    throw new sbxException(new StringBuffer().append("ERROR-CONFIG: ").append(section).append(" was not found in config.").toString());
  }

  /**
   * Returns true only for "yes" in any case, so "true" or "1" give false. A missing section or key
   * throws, as in getConfString.
   */
  public boolean getConfBoolean(String section, String key)
    throws sbxException
  {
    Map internalMap = new TreeMap();
    if (this.confMap.containsKey(section)) {
      internalMap = (TreeMap)this.confMap.get(section);
      if (internalMap.containsKey(key)) {
        String value = internalMap.get(key).toString();
        if (value != null)
        {
          if (value.toLowerCase().compareTo("yes") == 0)
          {
            return true;
          }
          return false;
        }
        throw new sbxException(new StringBuffer().append("ERROR-CONFIG: ").append(key).append(" was empty in section ").append(section).toString());
      }
      this.Log.write(new StringBuffer().append("Invalid config request: [").append(section).append("] - ").append(key).append("  No such key").toString(), "getConfEntry");

      throw new sbxException(new StringBuffer().append("ERROR-CONFIG: ").append(key).append(" was not found in section ").append(section).toString());
    }
    this.Log.write(new StringBuffer().append("Invalid config request: [").append(section).append("] - ").append(key).append("  No such section").toString(), "getConfEntry");

    throw new sbxException(new StringBuffer().append("ERROR-CONFIG: ").append(section).append(" was not found in config.").toString());
  }

  /**
   * Builds one string in sorted order: each header and each key=value pair is followed by "#%",
   * and each section ends with "##%##". For example, section A holding k=v gives
   * "[A]#%k=v#%##%##". Credential values appear as decoded during reading, and the result is ""
   * when nothing is loaded.
   */
  public String getWholeConfig()
  {
    String allConf = "";
    if (this.confMap.isEmpty()) {
      return "";
    }
    Set sMap = this.confMap.keySet();
    Iterator iMap = sMap.iterator();
    while (iMap.hasNext()) {
      String section = (String)iMap.next();
      allConf = new StringBuffer().append(allConf).append("[").append(section).append("]#%").toString();

      Map intMap = (Map)this.confMap.get(section);
      Set sIntMap = intMap.keySet();

      Iterator isIntMap = sIntMap.iterator();
      while (isIntMap.hasNext()) {
        String key = (String)isIntMap.next();
        String value = (String)intMap.get(key);
        allConf = new StringBuffer().append(allConf).append(key).append("=").append(value).append("#%").toString();
      }

      allConf = new StringBuffer().append(allConf).append("##%##").toString();
    }

    return allConf;
  }

  /**
   * Checks confMap, so system sections count as present too.
   */
  public boolean checkSection(String section)
  {
    if (this.confMap.containsKey(section)) {
      return true;
    }
    return false;
  }

  /**
   * Adds each non-system section's localDir once, in file order. A section without the key adds ""
   * after getConfEntry logs the miss. Returns null rather than an empty list when the file has no
   * non-system sections.
   */
  public List getCollectDirs()
  {
    List tList = new ArrayList();
    Iterator iSections = this.sections.iterator();
    String tString = "";
    String tDir = "";

    while (iSections.hasNext()) {
      tString = (String)iSections.next();
      tDir = getConfEntry(tString, "localDir");
      if (!tList.contains(tDir)) {
        tList.add(tDir);
      }
    }

    if (tList.size() > 0) {
      return tList;
    }

    return null;
  }

  /**
   * Same walk as getCollectDirs, over archiveDir.
   */
  public List getArchiveDirs()
  {
    List tList = new ArrayList();
    Iterator iSections = this.sections.iterator();
    String tString = "";
    String tDir = "";

    while (iSections.hasNext()) {
      tString = (String)iSections.next();
      tDir = getConfEntry(tString, "archiveDir");
      if (!tList.contains(tDir)) {
        tList.add(tDir);
      }
    }

    if (tList.size() > 0) {
      return tList;
    }

    return null;
  }
}
