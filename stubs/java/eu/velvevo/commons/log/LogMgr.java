// Replaces the commons library, which cannot be had here: only what Postscriptum calls.
package eu.velvevo.commons.log;

import eu.velvevo.commons.util.lang.ScException;

public class LogMgr {

  // Writes the message's type, text and details, if any, to the standard error.
  public static void publishMessage(LogMsg pMsg) {
    System.err.println(pMsg.type + ": " + pMsg);
  }

  public static ScException newException(LogMsg pMsg) {
    return new ScException(pMsg.toString());
  }

  // The text becomes the message of a new exception caused by pCause; pArgs are not used here.
  public static Throwable addMessage(Throwable pCause, String pText, Object... pArgs) {
    ScException vException = new ScException(pText);
    vException.initCause(pCause);
    return vException;
  }

}
