/*
 * Feeds ReadMSISDNList a file of semicolon-separated lines and checks that it groups entries into
 * nested maps keyed by a prefix of each number. Malformed lines are skipped, and a missing file
 * makes processList return false.
 */
package com.lanvanix.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadMSISDNListTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void groupsNumbersByPrefixAndSkipsBadLines() throws Exception
  {
    File f = tmp.newFile();
    FileWriter w = new FileWriter(f);
    w.write("21601111;3620111;a\n21601222;3620222;b\nbad line\n21702333;3630333;c\n");
    w.close();
    LogWriter log = new LogWriter(tmp.getRoot() + "/log/l", 0);
    // 4 and 5 are the prefix lengths, as the expected maps show: 3620111 groups under 3620 and
    // 21601111 under 21601.
    ReadMSISDNList list = new ReadMSISDNList(f.getPath(), log, log, 4, 5);
    assertTrue(list.processList());
    // The line without separators adds no entry, and the maps print in key order.
    assertEquals("{3620={3620111=a, 3620222=b}, 3630={3630333=c}}", list.getMSISDNs().toString());
    assertEquals("{21601={21601111=a, 21601222=b}, 21702={21702333=c}}", list.getIMSIs().toString());
    assertFalse(new ReadMSISDNList(tmp.getRoot() + "/none", log, log, 4, 5).processList());
  }
}
