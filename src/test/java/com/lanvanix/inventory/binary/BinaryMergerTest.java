/*
 * Tests BinaryMerger, which names its output from the input file name as ASN1Merger does and
 * writes blocks as BinaryCreator does. Its trailer carries header bytes, and it moves to the next
 * id when it opens a new file.
 */
package com.lanvanix.inventory.binary;

import static org.junit.Assert.assertEquals;

import com.lanvanix.inventory.Hex;
import com.lanvanix.inventory.LogWriter;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryMergerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private BinaryMerger merger(String format)
  {
    LogWriter log = new LogWriter(tmp.getRoot() + "/log/l", 0);
    // 7 and 12 appear as ID070012, and the format string gives FSMSC or FMSC in the name.
    return new BinaryMerger(tmp.getRoot() + "/out/", 72, format, log, log, 7, 12);
  }

  @Test
  public void namesOutputFromInputName()
  {
    String dir = tmp.getRoot() + "/out/";
    assertEquals(dir + "SB1_FSMSC_ID070012_T20240102030405.DAT",
        merger("SMSC").procHeader(BinaryCreatorTest.header(), "A.B1.20240102030405.x.y.z"));
    // With both flags true, ARCH_ is dropped, the id becomes ID070077, the time is kept and .dat
    // becomes .DAT.
    assertEquals(dir + "CDR_MSC_ID070077_T20240203040506.DAT", merger("MSC").procHeader(BinaryCreatorTest.header(),
        "ARCH_CDR_MSC_ID0077_T20240203040506.dat", true, true));
  }

  @Test
  public void trailerCarriesExchangeIdAndNextInputGetsNextId() throws Exception
  {
    BinaryMerger m = merger("MSC");
    String name = m.procHeader(BinaryCreatorTest.header(), "A.B1.20240102030405.x.y.z");
    assertEquals(tmp.getRoot() + "/out/SB1_FMSC_ID070012_T20240102030405.DAT", name);
    File f = new File(name);
    m.addRecord(Hex.chars("c0c1c2"), Hex.chars("eeeeeeee77"));
    m.sourceClose();
    String hex = Hex.of(f);
    // One 72-byte block is 144 hex chars.
    assertEquals(144, hex.length());
    assertEquals("290000", hex.substring(0, 6));
    // Bytes 36 to 59 are the trailer. Where BinaryCreator writes a fixed value, it holds the
    // header's ten bytes 1122...9900, and it ends with record number 1.
    assertEquals("180010" + "11223344556677889900" + "2546140612042001000000", hex.substring(72, 120));
    assertEquals(BinaryCreatorTest.pad(12), hex.substring(120));
    // With no record limit set, the next input opens a new file whose id moves from 12 to 13.
    String next = m.procHeader(BinaryCreatorTest.header(), "A.B1.20240102030406.x.y.z");
    assertEquals(tmp.getRoot() + "/out/SB1_FMSC_ID070013_T20240102030406.DAT", next);
  }

  @Test
  public void keepsFileOpenUntilRecPerFileIsPassed()
  {
    BinaryMerger m = merger("MSC");
    m.setRecPerFile(1);
    String name = m.procHeader(BinaryCreatorTest.header(), "A.B1.20240102030405.x.y.z");
    m.addRecord(Hex.chars("c0c1c2"), Hex.chars("eeeeeeee77"));
    m.sourceClose();
    // The second input keeps the first file open under the limit of one. After its record the
    // limit is passed, so the next call opens ID070013.
    assertEquals(name, m.procHeader(BinaryCreatorTest.header(), "A.B1.20240102030406.x.y.z"));
    m.addRecord(Hex.chars("c0c1c2"), Hex.chars("eeeeeeee77"));
    m.sourceClose();
    assertEquals(tmp.getRoot() + "/out/SB1_FMSC_ID070013_T20240102030406.DAT",
        m.procHeader(BinaryCreatorTest.header(), "A.B1.20240102030406.x.y.z"));
  }
}
