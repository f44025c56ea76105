/*
 * Tests ASN1BERTool. It reads BER records from an ISO-8859-1 character stream into TreeMaps keyed
 * by tag path under a root name. It also returns the raw bytes of the last record read, writes an
 * edited map back out and converts date tags.
 */
package com.lanvanix.inventory.asn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvanix.inventory.Hex;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.TreeMap;
import org.junit.Test;

public class ASN1BERToolTest
{
  /**
   * The chars are turned into bytes through ISO-8859-1, so each char becomes exactly one byte.
   * ASN1MergerTest reuses this helper.
   */
  static ASN1BERTool reader(String hex) throws Exception
  {
    byte[] b = new String(Hex.chars(hex)).getBytes("ISO-8859-1");
    return new ASN1BERTool(new InputStreamReader(new ByteArrayInputStream(b), "ISO-8859-1"), 16, "root");
  }

  @Test
  public void readsRecordsWithLongLengthsTwoByteTagsAndNesting() throws Exception
  {
    // The first record uses the two-byte length form 82 0005, and its tag 9f 21 is a two-byte tag
    // for number 33 holding AB. The second record uses 81 03. The third nests tag 2 inside
    // constructed a1, and the fourth has an empty tag 0.
    ASN1BERTool t = reader("308200059f2102414230810380015a3005a103820143" + "30058000810141");
    TreeMap r = t.getNextStructure();
    assertEquals("AB", r.get("root/33").toString());
    // The bytes come back exactly as read, header and long-form length included.
    assertEquals("308200059f21024142", Hex.of(t.getRecordAsBytes()));
    r = t.getNextStructure();
    assertEquals("Z", r.get("root/0").toString());
    assertEquals("30810380015a", Hex.of(t.getRecordAsBytes()));
    assertEquals("[root/1, root/1/2]", t.getNextStructure().keySet().toString());
    r = t.getNextStructure();
    assertEquals("", r.get("root/0").toString());
    assertEquals("A", r.get("root/1").toString());
    assertEquals(false, t.notEof());
    // Each input must raise ASN1Exception: the first starts with a1 where the valid records start
    // with 30, and the second ends inside its only tag.
    String[] bad = {"a103800141", "300180"};
    for (int i = 0; i < bad.length; i++) {
      try {
        reader(bad[i]).getNextStructure();
        fail(bad[i]);
      } catch (ASN1Exception e) {
      }
    }
  }

  @Test
  public void writesEditedRecordAndDateTags() throws Exception
  {
    TreeMap r = reader("300880015aa103820143").getNextStructure();
    r.put("root/1/2", ASN1BERTool.createStringTag(2, "C2", 2, "1"));
    r.put("root/1/40", ASN1BERTool.createStringTag(40, "XY", 2, "1"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStreamWriter w = new OutputStreamWriter(out, "ISO-8859-1");
    new ASN1BERTool().writeTreeMap(r, w);
    // The writer recomputes the container lengths after the edits. C2 makes tag 2 two bytes long,
    // tag 40 is written as 9f 28, a1 grows to 9 bytes and the record to 15. Constructed lengths
    // use the 81 form, and primitive lengths stay short.
    assertEquals("30810f80015aa18109820243329f28025859", Hex.of(out.toByteArray()));
    TreeMap back = reader(Hex.of(out.toByteArray())).getNextStructure();
    assertEquals("[root/0, root/1, root/1/2, root/1/40]", back.keySet().toString());
    assertEquals("XY", back.get("root/1/40").toString());

    // The date is passed as hex seconds, and DateTagToCalendar returns it as those seconds times
    // 1000 in milliseconds.
    ASN1Tag date = ASN1BERTool.createDateTag(3, "5f5e1000", 4, "root");
    assertEquals(0x5f5e1000L * 1000, ASN1BERTool.DateTagToCalendar(date).getTimeInMillis());
  }
}
