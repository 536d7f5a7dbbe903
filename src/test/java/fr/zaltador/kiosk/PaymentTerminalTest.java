/*
 * Covers the two read-only payment-terminal calls. probePaymentTerminal reports the device's
 * identity and descriptors and whether its interfaces can be claimed. listenPaymentTerminalPassive
 * collects bulk IN chunks. Each test resets the shared UsbConnectionStandIn and attaches the
 * terminal with permission before a new harness starts. The tests check that neither call ever
 * writes to the device and that both wait for USB permission when it is missing. They also check
 * that each permission broadcast resumes only the call that is pending for the same device.
 */
package fr.zaltador.kiosk;

import static fr.zaltador.kiosk.BridgeHarness.answerUsbPermission;
import static fr.zaltador.kiosk.BridgeHarness.error;
import static fr.zaltador.kiosk.BridgeHarness.usb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbConnectionStandIn.class)
public class PaymentTerminalTest {
  /**
   * 4660 and 257 are 0x1234 and 0x0101, the ids from UsbDevices.terminal; the object is left open
   * so that each test appends "}" or further fields.
   */
  private static final String TERMINAL = "{\"vendorId\":4660,\"productId\":257";
  private final UsbDevice terminal = UsbDevices.terminal();
  private BridgeHarness harness;

  @Before
  public void setUp() {
    UsbConnectionStandIn.reset();
    usb().addOrUpdateUsbDevice(terminal, true);
    harness = new BridgeHarness();
  }

  @Test
  public void probeReportsIdentityDescriptorsAndClaimsWithoutWriting() throws Exception {
    // 300 bytes of descriptors, but only 256 hex pairs are expected back, while
    // rawDescriptorsLength still reports all 300.
    UsbConnectionStandIn.rawDescriptors = new byte[300];
    UsbConnectionStandIn.rawDescriptors[0] = 0x12;

    JSObject data = harness.call("probePaymentTerminal", TERMINAL + "}").getJSObject("data");

    assertEquals("Terminal", data.getString("name"));
    assertEquals(0x1234, data.getInt("vendorId"));
    assertEquals(0x0101, data.getInt("productId"));
    String[] pairs = data.getString("rawDescriptorsHex").split(" ");
    assertEquals(256, pairs.length);
    assertEquals("12", pairs[0]);
    assertEquals(300, data.getInt("rawDescriptorsLength"));
    assertTrue(data.getJSONArray("interfaces").getJSONObject(0).getBoolean("claimableReadOnly"));
    assertTrue(UsbConnectionStandIn.written.isEmpty());

    // A failed claim must show up per interface and in the device-level flag.
    UsbConnectionStandIn.claimable = false;
    data = harness.call("probePaymentTerminal", TERMINAL + "}").getJSObject("data");
    assertFalse(data.getJSONArray("interfaces").getJSONObject(0).getBoolean("claimableReadOnly"));
    assertFalse(data.getBoolean("interfaceClaimableReadOnly"));
  }

  @Test
  public void probeWaitsForThePermissionAnswer() throws Exception {
    // With its permission revoked, the probe has to request permission and stay pending until the
    // broadcast arrives.
    usb().revokePermission(terminal, harness.controller.get().getPackageName());

    String granted = harness.post("probePaymentTerminal", TERMINAL + "}");
    // No reply within 500 ms shows that the call is parked, not rejected.
    assertNull(harness.reply(granted, 500));
    answerUsbPermission(terminal, true);
    assertEquals(0x1234, harness.reply(granted, 5000).getJSObject("data").getInt("vendorId"));

    String denied = harness.post("probePaymentTerminal", TERMINAL + "}");
    assertNull(harness.reply(denied, 500));
    answerUsbPermission(terminal, false);
    assertEquals("usb_permission_denied", error(harness.reply(denied, 5000)));
  }

  @Test
  public void probeRejectsMissingIdsAndUnknownDevices() throws Exception {
    // productId is missing.
    assertEquals("payment_terminal_ids_missing", error(harness.call("probePaymentTerminal", "{\"vendorId\":4660}")));
    // Both ids are given, but no attached device matches them.
    assertEquals("payment_terminal_not_found", error(harness.call("probePaymentTerminal", "{\"vendorId\":1,\"productId\":2}")));
  }

  @Test
  public void listenReturnsChunksForAboutOneSecondAndNeverWrites() throws Exception {
    // 0x02 and 0x7f are not printable, so the ascii form shows each as '.'.
    UsbConnectionStandIn.incoming.add(new byte[] {'O', 'K', 0x02});
    UsbConnectionStandIn.incoming.add(new byte[] {0x7f});

    // Only 200 ms is asked for, yet the duration assertion below expects at least 1000 ms of
    // listening.
    JSObject data = harness.call("listenPaymentTerminalPassive", TERMINAL + ",\"durationMs\":200}").getJSObject("data");

    JSONArray chunks = data.getJSONArray("chunks");
    assertEquals(2, chunks.length());
    JSONObject first = chunks.getJSONObject(0);
    assertEquals("4F 4B 02", first.getString("hex"));
    assertEquals("OK.", first.getString("ascii"));
    assertEquals(".", chunks.getJSONObject(1).getString("ascii"));
    // 3 bytes plus 1 byte give 4, read in 2 bulk transfers, one queued array per read.
    assertEquals(4, data.getInt("totalBytes"));
    assertEquals(2, data.getInt("reads"));
    assertEquals(0, data.getInt("wroteBytes"));
    assertTrue(data.getLong("durationMs") >= 1000 && data.getLong("durationMs") < 5000);
    assertTrue(UsbConnectionStandIn.written.isEmpty());
  }

  @Test
  public void listenRejectsADeviceWithoutBulkInput() throws Exception {
    // This device has only a bulk OUT endpoint, so there is nothing to listen on.
    usb().addOrUpdateUsbDevice(UsbDevices.device("/dev/bus/usb/001/003", 1, 2, "Out", UsbConstants.USB_CLASS_VENDOR_SPEC, UsbDevices.BULK_OUT), true);

    JSObject reply = harness.call("listenPaymentTerminalPassive", "{\"vendorId\":1,\"productId\":2,\"durationMs\":1000}");

    assertEquals("payment_terminal_passive_listen_failed", error(reply));
  }

  @Test
  public void permissionAnswerGoesToThePendingCallOfItsDevice() throws Exception {
    // Both the terminal and the printer lack permission, so two requests are pending at once.
    usb().revokePermission(terminal, harness.controller.get().getPackageName());
    UsbDevice printer = UsbDevices.device("/dev/bus/usb/001/003", 3, 3, "Label", UsbConstants.USB_CLASS_PRINTER, UsbDevices.BULK_OUT);
    usb().addOrUpdateUsbDevice(printer, false);
    UsbConnectionStandIn.incoming.add(new byte[] {'A'});

    String connect = harness.post("connect", "{}");
    String listen = harness.post("listenPaymentTerminalPassive", TERMINAL + ",\"durationMs\":1000}");
    assertNull(harness.reply(listen, 500));
    // Granting the printer must resolve only the connect call; the listen call stays pending until
    // the terminal's own answer.
    answerUsbPermission(printer, true);
    assertEquals("usb", harness.reply(connect, 5000).getJSObject("data").getString("type"));
    assertNull(harness.reply(listen, 500));
    answerUsbPermission(terminal, true);

    JSObject data = harness.reply(listen, 5000).getJSObject("data");
    assertTrue(data.getBoolean("passive"));
    assertEquals("A", data.getJSONArray("chunks").getJSONObject(0).getString("ascii"));
  }
}
