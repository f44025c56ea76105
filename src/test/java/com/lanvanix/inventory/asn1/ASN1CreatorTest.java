/*
 * Checks that ASN1Creator writes the records given to addRecord byte for byte, in call order, into
 * one file, and that the file is complete after closeFile.
 */
package com.lanvanix.inventory.asn1;

import static org.junit.Assert.assertEquals;

import com.lanvanix.inventory.Hex;
import com.lanvanix.inventory.LogWriter;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ASN1CreatorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesRawRecordsInOrder() throws Exception
  {
    File f = new File(tmp.getRoot(), "out.ber");
    LogWriter log = new LogWriter(tmp.getRoot() + "/log/l", 0);
    ASN1Creator c = new ASN1Creator(f.getPath(), log, log);
    c.addRecord(Hex.chars("3003800141"));
    // The ff value checks that a char above 0x7f is written as one byte.
    c.addRecord(Hex.chars("30038001ff"));
    c.closeFile();
    assertEquals("300380014130038001ff", Hex.of(f));
  }
}
