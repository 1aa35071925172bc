/*
 * Stand-in for running on Mac OS X: the programs run here with -Dos.name="Mac OS X" (the product
 * supports Windows and Mac only). This Java agent, given with -javaagent before them, sets up the
 * JDK's socket options under the machine's real system name first, since the JDK would otherwise
 * look for its Mac socket classes, which a Linux JDK lacks.
 */
package stubs;

import java.lang.instrument.Instrumentation;

public class MacOsAgent {

   public static void premain(String args, Instrumentation instrumentation) throws Exception {
      String osName = System.getProperty("os.name");
      System.setProperty("os.name", "Linux");
      try {
         Class.forName("jdk.net.ExtendedSocketOptions");
      } catch (ClassNotFoundException e) {
         // a JDK without extended socket options needs nothing
      } finally {
         System.setProperty("os.name", osName);
      }
   }
}
