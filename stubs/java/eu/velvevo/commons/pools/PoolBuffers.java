// Replaces the commons library, which cannot be had here: only what Postscriptum calls.
package eu.velvevo.commons.pools;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PoolBuffers {

  protected static final ConcurrentLinkedQueue<StringBuilder> sStringBuilders = new ConcurrentLinkedQueue<>();

  // A freed builder is handed out again, else a new one is made.
  public static StringBuilder popStringBuilder() {
    StringBuilder vBuilder = sStringBuilders.poll();
    return vBuilder != null ? vBuilder : new StringBuilder();
  }

  public static void freeStringBuilder(StringBuilder pBuilder) {
    pBuilder.setLength(0);
    sStringBuilders.offer(pBuilder);
  }

  public static String getStringAndFreeStringBuilder(StringBuilder pBuilder) {
    String vString = pBuilder.toString();
    freeStringBuilder(pBuilder);
    return vString;
  }

}
