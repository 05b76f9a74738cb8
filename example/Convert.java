import eu.velvevo.transform.postscriptum.Postscriptum;

import java.io.File;
import java.util.Arrays;

// Converts INPUT to OUTPUT with the given style sheets: Convert INPUT OUTPUT [CSS...]
public class Convert {

  public static void main(String[] pArgs) throws Exception {
    Postscriptum.Arguments vArgs = new Postscriptum.Arguments(new File(pArgs[0]), new File(pArgs[1]));
    vArgs.css = Arrays.asList(pArgs).subList(2, pArgs.length);
    Postscriptum.exec(vArgs);
    System.out.println("Converted to " + vArgs.output.getCanonicalPath());
  }

}
