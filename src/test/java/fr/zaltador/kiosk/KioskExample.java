/*
 * Reads -Dcalls, sends each call through BridgeHarness in order and prints each reply; without the
 * property it runs diagnostics once.
 */
package fr.zaltador.kiosk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches MainActivity under Robolectric and posts the plugin calls given in
 * -Dcalls ("method {options}" separated by ';') as the kiosk's web code does, printing each reply.
 * Its name keeps it out of the default test run: mvn -B -q test -Dtest=KioskExample -Dcalls='...'
 */
@RunWith(RobolectricTestRunner.class)
public class KioskExample {
  @Test
  public void run() throws Exception {
    BridgeHarness harness = new BridgeHarness();
    for (String call : System.getProperty("calls", "diagnostics {}").split(";")) {
      // The limit of 2 keeps any spaces inside the JSON options, and an empty piece, such as one
      // after a trailing ';', is skipped.
      String[] parts = call.trim().split("\\s+", 2);
      if (parts[0].isEmpty()) continue;
      System.out.println(parts[0] + " -> " + harness.call(parts[0], parts.length > 1 ? parts[1] : "{}"));
    }
  }
}
