/*
 * Tests BinaryCreator, which packs records into 72-byte blocks. Each block starts with a header
 * built from the 25-char header and ends with a trailer, followed by fill bytes.
 */
package com.lanvanix.inventory.binary;

import static org.junit.Assert.assertEquals;

import com.lanvanix.inventory.Hex;
import com.lanvanix.inventory.LogWriter;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryCreatorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A 25-char header: record number 1 in chars 15-18, block number 5 in chars 23-24. */
  static char[] header()
  {
    return Hex.chars("0102030405" + "11223344556677889900" + "01000000" + "aaaabbbb" + "0500");
  }

  /**
   * Builds n bytes of ff as hex text, the fill expected at the end of a block.
   */
  static String pad(int n)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < n; i++)
      sb.append("ff");
    return sb.toString();
  }

  @Test
  public void writesNumberedBlocksWithTrailerAndPadding() throws Exception
  {
    File f = new File(tmp.getRoot(), "out.bin");
    LogWriter log = new LogWriter(tmp.getRoot() + "/log/l", 0);
    // A block holds a 28-byte header, 8-byte records and a 24-byte trailer and count. So block one
    // fits 28+16+24=68 bytes plus 4 fill, and a third record would need 76.
    BinaryCreator c = new BinaryCreator(f.getPath(), 72, "DX2_MSC", log, log);
    c.procHeader(header());
    for (int i = 0; i < 3; i++)
      c.addRecord(Hex.chars("c0c1c2"), Hex.chars("eeeeeeee77"));
    c.closeFile();
    String head = "010203040511223344556677889900";
    String trailer = "1800106307996910f0ffffffff25461406120420";
    // Each record is its first part followed by its second part, with the second part's first four
    // bytes replaced by the running record number. Block two's header carries record 3 and block
    // 6. Each trailer ends with the number of the block's last record.
    assertEquals("290000" + head + "01000000aaaabbbb0500"
        + "c0c1c20100000077" + "c0c1c20200000077"
        + trailer + "02000000" + pad(4)
        + "290000" + head + "03000000aaaabbbb0600"
        + "c0c1c20300000077"
        + trailer + "03000000" + pad(12), Hex.of(f));
  }
}
