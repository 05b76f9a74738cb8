/*
 * Runs an external Postscriptum converter as a child process to turn an input file into an output
 * file. Callers fill an Arguments object and pass it to exec, which caps how many conversions run
 * at once and then calls call. call finds the executable and a temp directory from system
 * properties or default install locations, builds the command line and waits for the process. It
 * then publishes each entry of the process's log file before failing on a non-zero exit code.
 */
package eu.velvevo.transform.postscriptum;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Postscriptum {

  public static enum ELogLevels {
    error,
    warn,
    info,
    debug
  }

  /**
   * Fields left null, or a timeout of -1, add no option to the command line; input and output must
   * be set because call resolves their canonical paths.
   */
  public static class Arguments {
    public File   input;
    public File   output;
    public String version  = null;
    public ELogLevels logLevel = null;
    /**
     * Only -1 omits --timeout; any other value, including 0, is passed on as is.
     */
    public int    timeout  = -1;
    public List<String> plugins = null;
    public List<String> css     = null;

    public Arguments(File pInput, File pOutput) {
      input  = pInput;
      output = pOutput;
    }
  }

  protected static String          sVersion                   = "1.1";
  protected static String          sExePath                   = null;
  protected static String          sTmpPath                   = null;
  protected static int             sMaxConcurrentExecutions   = 10;
  /**
   * Volatile so that exec sees a semaphore replaced by setMaxConcurrentExecutions.
   */
  protected static volatile Semaphore sExecutionsPermits      = new Semaphore(sMaxConcurrentExecutions);

  /**
   * Replaces the semaphore rather than resizing it; runs holding a permit release it on the old
   * one, so for a time more than pMax runs can be active.
   */
  public static void setMaxConcurrentExecutions(int pMax) {
    sMaxConcurrentExecutions = pMax;
    sExecutionsPermits = new Semaphore(pMax);
  }
  public static int getMaxConcurrentExecutions() {
    return sMaxConcurrentExecutions;
  }

  public static String getExePath() throws Exception {
    return getExePath(null);
  }

  /**
   * Lookup order: property postscriptum-<version>.path, then postscriptum.path, then the install
   * location for the OS, trying the versioned folder before the unversioned one. Only the
   * default-version result (pVersion null) is cached in sExePath. For example, with pVersion null
   * and sVersion "1.1" on Linux it tries /opt/postscriptum-1.1/bin/postscriptum, then
   * /opt/postscriptum/bin/postscriptum.
   */
  public static String getExePath(String pVersion) throws Exception {
    if(pVersion == null && sExePath != null) {
      return sExePath;
    }
    String vVersion = pVersion != null ? pVersion : sVersion;
    String vPath = System.getProperty("postscriptum-" + vVersion + ".path");
    if(vPath == null) {
      vPath = System.getProperty("postscriptum.path");
      if(vPath == null) {
        String vOsName = System.getProperty("os.name").toLowerCase();
        if(vOsName.startsWith("windows")) {
          String vProgFiles = System.getenv("ProgramFiles");
          vPath = vProgFiles + "\\Postscriptum " + vVersion + "\\bin\\postscriptum.bat";
          if(!new File(vPath).exists()) {
            vPath = vProgFiles + "\\Postscriptum\\bin\\postscriptum.bat";
            if(!new File(vPath).exists()) {
              throw new Exception("Unable to find the Postscriptum executable");
            }
          }
        } else {
          vPath = "/opt/postscriptum-" + vVersion + "/bin/postscriptum";
          if(!new File(vPath).exists()) {
            vPath = "/opt/postscriptum/bin/postscriptum";
            if(!new File(vPath).exists()) {
              throw new Exception("Unable to find the Postscriptum executable");
            }
          }
        }
      }
    }
    if(pVersion == null) {
      sExePath = vPath;
    }
    return vPath;
  }

  public static String getTmpPath() throws Exception {
    return getTmpPath(null);
  }

  /**
   * Resolved like getExePath, but the fallback appends a postscriptum subfolder to
   * server.temp.dir, server.working.dir or java.io.tmpdir, whichever is set first. The folder is
   * not created here.
   */
  public static String getTmpPath(String pVersion) throws Exception {
    if(pVersion == null && sTmpPath != null) {
      return sTmpPath;
    }
    String vPath = System.getProperty("postscriptum-" + (pVersion != null ? pVersion : sVersion) + ".tmp.path");
    if(vPath == null) {
      vPath = System.getProperty("postscriptum.tmp.path");
      if(vPath == null) {
        String vSrvTmpDir = System.getProperty("server.temp.dir");
        if(vSrvTmpDir == null) {
          vSrvTmpDir = System.getProperty("server.working.dir");
          if(vSrvTmpDir == null) {
            vSrvTmpDir = System.getProperty("java.io.tmpdir");
          }
        }
        vPath = vSrvTmpDir + File.separatorChar + "postscriptum";
      }
    }
    if(pVersion == null) {
      sTmpPath = vPath;
    }
    return vPath;
  }

  public static void exec(Arguments pArgs) throws Exception {
    // Copied to a local so that acquire and release use the same semaphore even if it is replaced
    // meanwhile.
    Semaphore vExecutionsPermits = sExecutionsPermits;
    vExecutionsPermits.acquire();
    try {
      call(pArgs);
    } finally {
      vExecutionsPermits.release();
    }
  }

  public static void call(Arguments pArgs) throws Exception {
    ArrayList<String> vArgs = new ArrayList<>();
    vArgs.add(getExePath(pArgs.version));
    vArgs.add(pArgs.input.getCanonicalPath());
    vArgs.add("-o");
    vArgs.add(pArgs.output.getCanonicalPath());
    String vTmpDir;
    File vLogFile;
    try {
      vTmpDir = getTmpPath(pArgs.version);
      File vTmpDirFile = new File(vTmpDir);
      // The result of mkdirs is ignored; if the folder cannot be made, createTempFile throws and
      // the error is wrapped below.
      vTmpDirFile.mkdirs();
      vLogFile = File.createTempFile("postscriptum-", ".log", vTmpDirFile);
    } catch(Exception e) {
      throw (Exception)LogMgr.addMessage(e, "Unable to create the Postscriptum log file", e);
    }
    vArgs.add("--log-file");
    vArgs.add(vLogFile.getCanonicalPath());
    if(pArgs.logLevel != null) {
      vArgs.add("--log-level");
      vArgs.add(pArgs.logLevel.toString());
    }
    if(pArgs.timeout != -1) {
      vArgs.add("--timeout");
      vArgs.add(String.valueOf(pArgs.timeout));
    }
    if(pArgs.plugins != null) {
      for(String vPlugin : pArgs.plugins) {
        vArgs.add("-p");
        vArgs.add(vPlugin);
      }
    }
    if(pArgs.css != null) {
      for(String vCss : pArgs.css) {
        vArgs.add("-c");
        vArgs.add(vCss);
      }
    }
    try {
      ProcessBuilder vProcessBuilder = new ProcessBuilder(vArgs);
      // The child's HOME and TMPDIR point to the same folder that holds the log file.
      vProcessBuilder.environment().put("RUN_AS_POSTSCRIPTUM", "1");
      vProcessBuilder.environment().put("HOME",   vTmpDir);
      vProcessBuilder.environment().put("TMPDIR", vTmpDir);
      // The child's standard output and error are not read: they are discarded, so a full pipe
      // cannot block it.
      vProcessBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      vProcessBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
      //- Start the conversion process and block until completion
      Process vProcess = vProcessBuilder.start();
      // waitFor has no limit of its own; a run is bounded only by the --timeout option passed to
      // the child.
      vProcess.waitFor();
      //- Publish possible errors or alerts written in the log file
      parseLogFile(vLogFile);
      // The log is read before the exit code is checked, so its entries are published even for a
      // failed run.
      if(vProcess.exitValue() != 0) {
        throw new ScException("Postscriptum execution failed");
      }
    } catch(Exception e) {
      // Every failure, including a non-zero exit, is rethrown as a new exception with the original
      // message and the command line as details, quoting arguments that contain spaces.
      LogMsg vMsg = new LogMsg(e.getMessage(), ILogMsg.LogType.Error);
      StringBuilder vCommandLine = PoolBuffers.popStringBuilder();
      vCommandLine.append("Command line: ");
      for(String vArg : vArgs) {
        if(vArg.contains(" ")) vArg = "\"" + vArg + "\"";
        vCommandLine.append(vArg).append(" ");
      }
      vMsg.setDetails(PoolBuffers.getStringAndFreeStringBuilder(vCommandLine));
      throw LogMgr.newException(vMsg);
    } finally {
      // The log file is removed whether the run succeeds or fails.
      vLogFile.delete();
    }
  }

  /**
   * A line not starting with a space opens a new entry, and the space-indented lines after it form
   * that entry's stack. Each entry is published when the next one starts, and the last after the
   * loop. With stack lines it becomes an Error whose details are the description plus the stack;
   * without them it becomes a Warning. For example, lines "A", " at x", "B" publish A as an Error
   * with details "A\n at x\n" and B as a Warning.
   */
  static void parseLogFile(File pLogFile) throws Exception {
    // A missing log file publishes nothing.
    if(!pLogFile.exists() || !pLogFile.isFile()) return;
    String vDescr = null;
    StringBuilder vStack  = PoolBuffers.popStringBuilder();
    try(BufferedReader vReader = new BufferedReader(new FileReader(pLogFile))) {
      String vLine;
      while((vLine = vReader.readLine()) != null) {
        if(vLine.startsWith(" ")) {
          vStack.append(vLine).append('\n');
        } else {
          if(vDescr != null) {
            LogMsg vMsg = new LogMsg(vDescr, vStack.length() > 0 ? ILogMsg.LogType.Error : ILogMsg.LogType.Warning);
            if(vStack.length() > 0) {
              vMsg.setDetails(vDescr + "\n" + vStack);
            }
            LogMgr.publishMessage(vMsg);
          }
          vDescr = vLine;
          vStack.setLength(0);
        }
      }
    }
    if(vDescr != null) {
      LogMsg vMsg = new LogMsg(vDescr, vStack.length() > 0 ? ILogMsg.LogType.Error : ILogMsg.LogType.Warning);
      if(vStack.length() > 0) {
        vMsg.setDetails(vDescr + "\n" + vStack);
      }
      LogMgr.publishMessage(vMsg);
    }
    PoolBuffers.freeStringBuilder(vStack);
  }

}
