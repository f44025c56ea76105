/*
 * Checks that LogWriter creates missing parent directories and appends to a file named with a
 * .MMdd suffix for today's date. Each line starts with a colon-separated time stamp and a
 * bracketed section tag.
 */
package com.lanvanix.inventory;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogWriterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void appendsStampedLinesToDatedFile() throws Exception
  {
    String name = tmp.getRoot() + "/new/dir/app";
    LogWriter log = new LogWriter(name, 0);
    log.write("hello", "SEC");
    // writeEXCEPTION logs the message under [MAIN] and then the stack trace lines, tab-indented,
    // the third of which names this test class.
    log.writeEXCEPTION(new Exception("boom"));
    File f = new File(name + "." + new SimpleDateFormat("MMdd").format(new Date()));
    List lines = Files.readAllLines(f.toPath());
    assertTrue(((String)lines.get(0)).matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d: \\[SEC\\] - hello"));
    assertTrue(((String)lines.get(1)).endsWith(": [MAIN] - boom"));
    assertTrue(((String)lines.get(2)).matches(".*\\[MAIN\\] - \\t.*LogWriterTest.*"));
  }
}
