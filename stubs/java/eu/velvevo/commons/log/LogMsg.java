// Replaces the commons library, which cannot be had here: only what Postscriptum calls.
package eu.velvevo.commons.log;

public class LogMsg implements ILogMsg {

  protected String  text;
  protected LogType type;
  protected String  details = null;

  public LogMsg(String pText, LogType pType) {
    text = pText;
    type = pType;
  }

  public void setDetails(String pDetails) {
    details = pDetails;
  }

  // The text, followed by the details on the next lines when there are any.
  public String toString() {
    return details != null ? text + "\n" + details : text;
  }

}
