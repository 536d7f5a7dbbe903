package fr.zaltador.kiosk;

import static fr.zaltador.kiosk.BridgeHarness.answerUsbPermission;
import static fr.zaltador.kiosk.BridgeHarness.error;
import static fr.zaltador.kiosk.BridgeHarness.usb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbConnectionStandIn.class)
public class PrinterTest {
  /**
   * Base64 of the 6 bytes "Merci\n", the payload the print tests expect the printer to receive.
   */
  private static final String RECEIPT = "{\"data\":\"" + Base64.getEncoder().encodeToString("Merci\n".getBytes()) + "\"}";
  private BridgeHarness harness;

  @Before
  public void setUp() {
    UsbConnectionStandIn.reset();
    harness = new BridgeHarness();
  }

  /**
   * Gets the device from the default adapter and gives its shadow a name, since connect decides by
   * the bonded devices' names.
   */
  private static BluetoothDevice bonded(String address, String name) {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    return device;
  }

  private static void setBonded(BluetoothDevice... devices) {
    // Set.of throws on a repeated device, so each address may be passed once.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(devices));
  }

  /** Connects the plugin to a network printer listening on loopback and returns the printer's end. */
  private Socket connectNetworkPrinter(ServerSocket listener) throws Exception {
    // The timeouts make accept and read fail after 5 seconds instead of hanging the test.
    listener.setSoTimeout(5000);
    JSObject connected = harness.call("connect", "{\"host\":\"127.0.0.1\",\"port\":" + listener.getLocalPort() + "}");
    assertEquals("network", connected.getJSObject("data").getString("type"));
    // accept comes after connect has replied; the backlog of 1 holds the plugin's connection until
    // then.
    Socket printer = listener.accept();
    printer.setSoTimeout(5000);
    return printer;
  }

  @Test
  public void networkPrinterGetsTheBytesUntilDisconnect() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket printer = connectNetworkPrinter(listener)) {
      assertTrue(harness.call("print", RECEIPT).getBoolean("success"));
      InputStream input = printer.getInputStream();
      assertArrayEquals("Merci\n".getBytes(), input.readNBytes(6));

      assertTrue(harness.call("disconnect", "{}").getBoolean("success"));
      // -1 is end of stream, so disconnect must have closed the plugin's socket.
      assertEquals(-1, input.read());
      assertEquals("printer_not_connected", error(harness.call("print", RECEIPT)));
    }
  }

  @Test
  public void printRejectsEmptyData() throws Exception {
    assertEquals("print_data_missing", error(harness.call("print", "{\"data\":\"\"}")));
  }

  @Test
  public void usbPicksAPrinterNeverTheTerminalAndSendsChunks() throws Exception {
    // The terminal's ids on a printer-class interface must still never be chosen.
    usb().addOrUpdateUsbDevice(UsbDevices.device("/dev/bus/usb/001/002", 0x1234, 0x0101, "Terminal", UsbConstants.USB_CLASS_PRINTER, UsbDevices.BULK_OUT), true);
    usb().addOrUpdateUsbDevice(UsbDevices.device("/dev/bus/usb/001/003", 1, 1, "Scanner", UsbConstants.USB_CLASS_VENDOR_SPEC, UsbDevices.BULK_OUT), true);
    // Vendor-specific, yet it is chosen over "Scanner" by its product name alone.
    usb().addOrUpdateUsbDevice(UsbDevices.device("/dev/bus/usb/001/004", 2, 2, "POS80 Thermal", UsbConstants.USB_CLASS_VENDOR_SPEC, UsbDevices.BULK_OUT), true);

    JSObject byName = harness.call("connect", "{}").getJSObject("data");
    assertEquals("usb", byName.getString("type"));
    assertEquals("POS80 Thermal", byName.getString("name"));

    // Once a printer-class device is present, it wins over the match by name.
    usb().addOrUpdateUsbDevice(UsbDevices.device("/dev/bus/usb/001/005", 3, 3, "Label", UsbConstants.USB_CLASS_PRINTER, UsbDevices.BULK_OUT), true);
    assertEquals("Label", harness.call("connect", "{}").getJSObject("data").getString("name"));

    // 10000 bytes go out as 4096 + 4096 + 1808, the three writes checked below.
    assertTrue(harness.call("print", "{\"data\":\"" + Base64.getEncoder().encodeToString(new byte[10000]) + "\"}").getBoolean("success"));
    assertEquals(3, UsbConnectionStandIn.written.size());
    assertEquals(4096, UsbConnectionStandIn.written.get(0).length);
    assertEquals(4096, UsbConnectionStandIn.written.get(1).length);
    assertEquals(1808, UsbConnectionStandIn.written.get(2).length);
  }

  @Test
  public void usbPrinterWithoutPermissionConnectsOnceGranted() throws Exception {
    UsbDevice printer = UsbDevices.device("/dev/bus/usb/001/002", 3, 3, "Label", UsbConstants.USB_CLASS_PRINTER, UsbDevices.BULK_OUT);
    usb().addOrUpdateUsbDevice(printer, false);

    // Without permission, connect stays pending until the answer below grants it.
    String connect = harness.post("connect", "{}");
    assertNull(harness.reply(connect, 500));
    answerUsbPermission(printer, true);

    assertEquals("usb", harness.reply(connect, 5000).getJSObject("data").getString("type"));
  }

  @Test
  public void bluetoothPrinterByNameGetsTheBytes() throws Exception {
    // "POS Printer" must win over "Headset" by its name.
    setBonded(bonded("00:11:22:33:44:55", "Headset"), bonded("00:11:22:33:44:66", "POS Printer"));

    JSObject connected = harness.call("connect", "{}").getJSObject("data");
    assertEquals("bluetooth", connected.getString("type"));
    assertEquals("POS Printer", connected.getString("name"));

    assertTrue(harness.call("print", RECEIPT).getBoolean("success"));
    BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
    // The shadow socket for this address exposes what the plugin wrote.
    InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
    assertArrayEquals("Merci\n".getBytes(), sink.readNBytes(6));
  }

  @Test
  public void bluetoothFallsBackToTheOnlyBondedDeviceElseRejects() throws Exception {
    // No bonded devices at all gives a rejection.
    assertEquals("printer_not_found", error(harness.call("connect", "{}")));

    BluetoothDevice locked = bonded("00:11:22:33:44:77", "Printer");
    // Reading this device throws SecurityException, and that must map to a permission error, not
    // to a missing printer.
    shadowOf(locked).setShouldThrowSecurityExceptions(true);
    setBonded(locked);
    assertEquals("bluetooth_permission_required", error(harness.call("connect", "{}")));

    // A single bonded device is used even though its name suggests no printer.
    setBonded(bonded("00:11:22:33:44:88", "Speaker"));
    assertEquals("bluetooth", harness.call("connect", "{}").getJSObject("data").getString("type"));
  }

  @Test
  public void destroyingMainActivityClosesThePrinterAndUnregistersTheReceiver() throws Exception {
    usb().addOrUpdateUsbDevice(UsbDevices.terminal(), false);
    // Leaves a permission request pending, so the plugin's USB permission receiver is registered
    // when the activity is destroyed.
    harness.post("probePaymentTerminal", "{\"vendorId\":4660,\"productId\":257}");
    Intent permission = new Intent("fr.zaltador.kiosk.USB_PERMISSION");
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket printer = connectNetworkPrinter(listener)) {
      assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(permission));

      // Destroying the activity must close the network socket and unregister the receiver; the two
      // assertions below check each.
      harness.controller.pause().stop().destroy();

      assertEquals(-1, printer.getInputStream().read());
      assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(permission));
    }
  }
}
