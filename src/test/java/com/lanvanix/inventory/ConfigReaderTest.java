/*
 * Tests ConfigReader against small INI-style files written into a JUnit temporary folder. It
 * covers section and key lookup, credentials stored Coder-encoded, boolean flags, the per-section
 * directory lists and the flattened whole-config text. It also covers the failure paths for
 * missing keys, missing files and unclosed section headers.
 */
package com.lanvanix.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvanix.inventory.error.sbxException;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigReaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each call writes the text to a fresh temp file and builds a reader over it, so no config file
   * outlives the test.
   */
  private ConfigReader reader(String text) throws Exception
  {
    File f = tmp.newFile();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return new ConfigReader(f.getPath(), new LogWriter(tmp.getRoot() + "/log/cfg", 0));
  }

  @Test
  public void readsSectionsCredentialsAndDirs() throws Exception
  {
    // Credentials are stored Coder-encoded, and both getConfString and getConfEntry return them
    // decoded, as the asserts show.
    ConfigReader c = reader("# comment\n[ORACLE]\ndbuser=" + Coder.encode("scott")
        + "\ndbpasswd=" + Coder.encode("tiger") + "\n[MSC1]\nlocalDir=/in1\narchiveDir=/arch\nmerge=YES\n"
        + "[MSC2]\nlocalDir=/in2\narchiveDir=/arch\nmerge=no\n");
    assertTrue(c.getConfig());
    assertEquals("scott", c.getConfString("ORACLE", "dbuser"));
    assertEquals("tiger", c.getConfEntry("ORACLE", "dbpasswd"));
    // merge=YES reads as true and merge=no as false.
    assertTrue(c.getConfBoolean("MSC1", "merge"));
    assertFalse(c.getConfBoolean("MSC2", "merge"));
    // Directories come back in section order, and the archive directory that both sections share
    // appears only once.
    assertEquals(Arrays.asList("/in1", "/in2"), c.getCollectDirs());
    assertEquals(Arrays.asList("/arch"), c.getArchiveDirs());
    // Sections and keys come out sorted, each entry is followed by #% and each section ends with
    // #%##%##.
    assertEquals("[MSC1]#%archiveDir=/arch#%localDir=/in1#%merge=YES#%##%##"
        + "[MSC2]#%archiveDir=/arch#%localDir=/in2#%merge=no#%##%##"
        + "[ORACLE]#%dbpasswd=tiger#%dbuser=scott#%##%##", c.getWholeConfig());
  }

  @Test
  public void missingEntriesAndBrokenFiles() throws Exception
  {
    ConfigReader c = reader("[A]\nk=v\n");
    assertTrue(c.getConfig());
    // An unknown section gives an empty string from getConfEntry, while an unknown key makes
    // getConfString throw sbxException.
    assertEquals("", c.getConfEntry("B", "k"));
    try {
      c.getConfString("A", "x");
      fail();
    } catch (sbxException e) {
    }
    assertFalse(new ConfigReader(tmp.getRoot() + "/none.ini", new LogWriter(tmp.getRoot() + "/log/cfg", 0)).getConfig());
    // A section header without its closing bracket makes getConfig return false, just as a missing
    // file does.
    assertFalse(reader("[A\nk=v\n").getConfig());
  }
}
