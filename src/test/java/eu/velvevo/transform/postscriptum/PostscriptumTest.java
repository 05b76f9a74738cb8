/*
 * Tests how Postscriptum converts files, publishes log entries, reports failures, limits
 * concurrent runs and resolves its executable and temp folder from system properties. Before each
 * test, postscriptum.path points at the script under stubs/bin, which the tests expect to copy the
 * input's text into the output. Every property change goes through setProperty so that restore can
 * put back all prior values and reset the permit limit. Text published on standard error is
 * captured by swapping System.err while the code runs.
 */
package eu.velvevo.transform.postscriptum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class PostscriptumTest {

  @TempDir
  File tmpDir;

  /**
   * Keeps the first value seen for each property, or null when it was unset; putIfAbsent keeps
   * that original even when a test sets the same property twice, as findsTheTempFolder does.
   */
  Map<String, String> savedProperties = new HashMap<>();

  // Sets a system property, or clears it for null; each is restored after the test.
  void setProperty(String pName, String pValue) {
    savedProperties.putIfAbsent(pName, System.getProperty(pName));
    if(pValue == null) System.clearProperty(pName); else System.setProperty(pName, pValue);
  }

  @BeforeEach
  void useStandIn() {
    // Goes through setProperty so the value is removed again after each test.
    setProperty("postscriptum.path", new File("stubs/bin/postscriptum").getAbsolutePath());
  }

  @AfterEach
  void restore() {
    savedProperties.forEach((vName, vValue) -> {
      if(vValue == null) System.clearProperty(vName); else System.setProperty(vName, vValue);
    });
    // Sets the limit back to 10, since waitsForAPermit lowers it to 1.
    Postscriptum.setMaxConcurrentExecutions(10);
  }

  // What the code run publishes on the standard error.
  static String publishedBy(Executable pCode) throws Throwable {
    // The finally block puts the old stream back even when the code throws, and the autoflushing
    // PrintStream has already written everything into vOut.
    PrintStream vErr = System.err;
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    System.setErr(new PrintStream(vOut, true));
    try {
      pCode.execute();
    } finally {
      System.setErr(vErr);
    }
    return vOut.toString();
  }

  File html(String pName) throws Exception {
    // writeString returns the path it wrote, so the file holding "<p>Hi</p>" comes back directly.
    return Files.writeString(new File(tmpDir, pName).toPath(), "<p>Hi</p>").toFile();
  }

  @Test
  void convertsAndPublishesMissingStyleSheet() throws Throwable {
    Postscriptum.Arguments vArgs = new Postscriptum.Arguments(html("in.html"), new File(tmpDir, "out.pdf"));
    vArgs.css = List.of("missing.css");
    // A missing style sheet only publishes a warning; the conversion still goes on and writes the
    // output.
    assertEquals("Warning: Style sheet not found: missing.css\n", publishedBy(() -> Postscriptum.exec(vArgs)));
    assertEquals("<p>Hi</p>", Files.readString(vArgs.output.toPath()));
    // A converter that writes more to its standard output and error than a pipe holds
    File vNoisy = Files.writeString(new File(tmpDir, "noisy").toPath(), "#!/bin/sh\nhead -c 300000 /dev/zero\nhead -c 300000 /dev/zero >&2\nexec "
        + System.getProperty("postscriptum.path") + " \"$@\"\n").toFile();
    vNoisy.setExecutable(true);
    setProperty("postscriptum-0.4.path", vNoisy.getPath());
    vArgs.version = "0.4";
    vArgs.css = null;
    // Deleting the output first means the later exists check proves the second run wrote it.
    vArgs.output.delete();
    // The noisy script writes 300000 bytes to each stream before converting, so exec finishes
    // within the timeout only if both of the converter's streams are read.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Postscriptum.exec(vArgs));
    assertTrue(vArgs.output.exists());
  }

  @Test
  void parsesLogEntriesAndStacks() throws Throwable {
    File vLog = Files.writeString(new File(tmpDir, "a.log").toPath(), "plain\nbroken\n at a\n at b\nlast\n").toFile();
    // "plain" and "last" become warnings; "broken" followed by lines starting with a space becomes
    // an error whose details repeat that line and its " at" lines, each ending in a newline, so
    // println leaves a blank line after them.
    assertEquals("Warning: plain\nError: broken\nbroken\n at a\n at b\n\nWarning: last\n",
        publishedBy(() -> Postscriptum.parseLogFile(vLog)));
    // A log file that does not exist publishes nothing.
    assertEquals("", publishedBy(() -> Postscriptum.parseLogFile(new File(tmpDir, "none.log"))));
  }

  @Test
  void reportsFailures() throws Exception {
    File vMissing = new File(tmpDir, "no such.html");
    Exception vFailed = assertThrows(Exception.class, () -> Postscriptum.exec(new Postscriptum.Arguments(vMissing, new File(tmpDir, "out.pdf"))));
    assertTrue(vFailed.getMessage().startsWith("Postscriptum execution failed\nCommand line: "));
    // The command line holds the input's canonical path in quotes, followed by the -o option.
    assertTrue(vFailed.getMessage().contains(" \"" + vMissing.getCanonicalPath() + "\" -o "));
    // A converter that cannot start
    setProperty("postscriptum-0.1.path", new File(tmpDir, "none").getPath());
    Postscriptum.Arguments vArgs = new Postscriptum.Arguments(html("in.html"), new File(tmpDir, "out.pdf"));
    vArgs.version = "0.1";
    // An executable that cannot start still yields a message carrying the command line.
    assertTrue(assertThrows(Exception.class, () -> Postscriptum.exec(vArgs)).getMessage().contains("\nCommand line: "));
    // A temp folder under a file, where no log file can be made
    setProperty("postscriptum-0.1.tmp.path", html("file").getPath() + "/tmp");
    // The temp path lies under a regular file, so it cannot be created and the log file cannot be
    // made.
    assertEquals("Unable to create the Postscriptum log file", assertThrows(Exception.class, () -> Postscriptum.exec(vArgs)).getMessage());
  }

  @Test
  void waitsForAPermit() throws Exception {
    Postscriptum.setMaxConcurrentExecutions(1);
    // Taking the only permit makes the thread's exec wait; no output may appear until release.
    Postscriptum.sExecutionsPermits.acquire();
    Postscriptum.Arguments vArgs = new Postscriptum.Arguments(html("in.html"), new File(tmpDir, "out.pdf"));
    Thread vThread = new Thread(() -> assertDoesNotThrow(() -> Postscriptum.exec(vArgs)));
    vThread.start();
    Thread.sleep(500);
    assertFalse(vArgs.output.exists());
    Postscriptum.sExecutionsPermits.release();
    vThread.join(10000);
    assertTrue(vArgs.output.exists());
  }

  @Test
  void findsTheConverter() throws Exception {
    setProperty("postscriptum-0.2.path", "/a/postscriptum");
    setProperty("postscriptum.path", "/b/postscriptum");
    // The versioned property wins over the generic one, and an exception follows when neither is
    // set.
    assertEquals("/a/postscriptum", Postscriptum.getExePath("0.2"));
    setProperty("postscriptum-0.2.path", null);
    assertEquals("/b/postscriptum", Postscriptum.getExePath("0.2"));
    setProperty("postscriptum.path", null);
    assertEquals("Unable to find the Postscriptum executable", assertThrows(Exception.class, () -> Postscriptum.getExePath("0.2")).getMessage());
  }

  @Test
  void findsTheTempFolder() throws Throwable {
    setProperty("postscriptum-0.3.tmp.path", "/a");
    setProperty("postscriptum.tmp.path", "/b");
    assertEquals("/a", Postscriptum.getTmpPath("0.3"));
    setProperty("postscriptum-0.3.tmp.path", null);
    assertEquals("/b", Postscriptum.getTmpPath("0.3"));
    setProperty("postscriptum.tmp.path", null);
    setProperty("server.temp.dir", "/c");
    // With neither temp property set, "/postscriptum" is appended to server.temp.dir.
    assertEquals("/c/postscriptum", Postscriptum.getTmpPath("0.3"));
    // A conversion for that version makes its temp folder and leaves no log file there
    File vTmp = new File(tmpDir, "tmp");
    setProperty("postscriptum-0.3.tmp.path", vTmp.getPath());
    Postscriptum.Arguments vArgs = new Postscriptum.Arguments(html("in.html"), new File(tmpDir, "out.pdf"));
    vArgs.version = "0.3";
    Postscriptum.exec(vArgs);
    // list returns an empty array, not null, so the folder was made and holds no file.
    assertArrayEquals(new String[0], vTmp.list());
  }

}
