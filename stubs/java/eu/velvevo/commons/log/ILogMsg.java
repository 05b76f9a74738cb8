// Replaces the commons library, which cannot be had here: only what Postscriptum calls.
package eu.velvevo.commons.log;

public interface ILogMsg {

  public static enum LogType {
    Error,
    Warning
  }

}
