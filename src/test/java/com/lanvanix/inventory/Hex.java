package com.lanvanix.inventory;

import java.io.File;
import java.nio.file.Files;

/** Test helper: hex text to chars, and bytes or a file's bytes back to hex text. */
public class Hex
{
  public static char[] chars(String hex)
  {
    // Two hex digits per char; an odd last digit is ignored.
    char[] c = new char[hex.length() / 2];
    for (int i = 0; i < c.length; i++)
      c[i] = (char)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return c;
  }

  public static String of(byte[] bytes)
  {
    StringBuffer sb = new StringBuffer();
    for (byte b : bytes)
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  public static String of(File f) throws Exception
  {
    return of(Files.readAllBytes(f.toPath()));
  }
}
