// Replaces the commons library, which cannot be had here: only what Postscriptum calls.
package eu.velvevo.commons.util.lang;

public class ScException extends Exception {

  public ScException(String pMessage) {
    super(pMessage);
  }

}
