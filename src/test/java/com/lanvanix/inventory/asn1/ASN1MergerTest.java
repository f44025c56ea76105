/*
 * Tests ASN1Merger, which takes record maps read by ASN1BERTool and writes them into a file in the
 * output directory. The file name is derived from the input name and the two numeric ids. The file
 * stays open across inputs until a per-file record limit is passed.
 */
package com.lanvanix.inventory.asn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvanix.inventory.Hex;
import com.lanvanix.inventory.LogWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ASN1MergerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ASN1Merger merger()
  {
    LogWriter log = new LogWriter(tmp.getRoot() + "/log/l", 0);
    // 7 and 12 appear in output names as ID070012, the first number in two digits and the second
    // in four.
    return new ASN1Merger(tmp.getRoot() + "/out/", "msc", log, log, 7, 12);
  }

  @Test
  public void mergesRecordsWithDifferentConstructedTags() throws Exception
  {
    ASN1BERTool in = ASN1BERToolTest.reader("300b800141a1068101428201433008800144a203830145");
    ASN1Merger m = merger();
    // From A.B1.20240102030405.x.y.z, the second dot field gives SB1, the msc prefix gives FMSC
    // and the third field gives the T time stamp.
    String name = m.logicalOpenFile("A.B1.20240102030405.x.y.z");
    assertEquals(tmp.getRoot() + "/out/SB1_FMSC_ID070012_T20240102030405.DAT", name);
    // Records are rewritten with constructed lengths in the 81 form, so the first record's length
    // grows from 0b to 0c and its a1 length from 06 to 81 06.
    assertTrue(m.addRecord(in.getNextStructure()));
    assertTrue(m.addRecord(in.getNextStructure()));
    m.sourceClose();
    File f = new File(name);
    assertEquals("30810c800141a18106810142820143308109800144a28103830145", Hex.of(f));
    // Reading the file back shows the output is valid BER and keeps the two records' different
    // constructed tags, 1 and 2.
    ASN1BERTool back = new ASN1BERTool(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"), 16, "root");
    assertEquals("[root/0, root/1, root/1/1, root/1/2]", back.getNextStructure().keySet().toString());
    assertEquals("[root/0, root/2, root/2/3]", back.getNextStructure().keySet().toString());
  }

  @Test
  public void keepsFileOpenUntilRecPerFileIsPassed() throws Exception
  {
    ASN1BERTool in = ASN1BERToolTest.reader("3003800141" + "3003800142");
    ASN1Merger m = merger();
    // With a limit of one record, the file stays open after the first record, so the second input
    // gets the same name and its record is appended.
    m.setRecPerFile(1);
    String name = m.logicalOpenFile("A.B1.20240102030405.x.y.z");
    m.addRecord(in.getNextStructure());
    m.sourceClose();
    assertEquals(name, m.logicalOpenFile("A.B1.20240102030406.x.y.z"));
    m.addRecord(in.getNextStructure());
    m.sourceClose();
    assertEquals("308103800141" + "308103800142", Hex.of(new File(name)));
  }

  @Test
  public void namesOutputFromArchiveName()
  {
    // With both flags true, ARCH_ is dropped, the id is rebuilt from 7 and 0077 as ID070077, the
    // time is kept and .dat becomes .DAT.
    assertEquals(tmp.getRoot() + "/out/CDR_MSC_ID070077_T20240203040506.DAT",
        merger().logicalOpenFile("ARCH_CDR_MSC_ID0077_T20240203040506.dat", true, true));
  }
}
