/*
 * Tests Coder both through its constructor, which prints the converted text to standard output,
 * and through its static encode and decode methods.
 */
package com.lanvanix.inventory;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class CoderTest
{
  /**
   * Swaps System.out for an in-memory stream while the constructor runs, and restores it in
   * finally so a thrown exception cannot leave output redirected; trim drops the trailing line
   * break.
   */
  private String run(String direction, String data)
  {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      new Coder(direction, data);
    } finally {
      System.setOut(old);
    }
    return out.toString().trim();
  }

  @Test
  public void encodesAndDecodesAsTheCommandDoes()
  {
    assertEquals("93", run("e", "A"));
    assertEquals("A", run("d", "93"));
  }

  @Test
  public void highCharsWrapAndNonHexGivesEmpty()
  {
    // Chars above 0x7f must survive an encode and decode round trip, and decoding text that is not
    // hex gives an empty string rather than an exception.
    String s = "\u00ff\u00e9\u0080x";
    assertEquals(s, Coder.decode(Coder.encode(s)));
    assertEquals("", Coder.decode("zz"));
  }
}
