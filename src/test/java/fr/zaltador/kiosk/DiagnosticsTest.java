/*
 * Checks that the diagnostics call reports the platform, the build and app versions, Bluetooth
 * availability, and each attached USB device down to its endpoints.
 */
package fr.zaltador.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
  @Test
  public void reportsPlatformVersionAndAttachedUsbDevices() throws Exception {
    // The terminal is attached before the harness starts and without permission, so diagnostics
    // must list it without having opened it.
    BridgeHarness.usb().addOrUpdateUsbDevice(UsbDevices.terminal(), false);
    BridgeHarness harness = new BridgeHarness();

    JSObject reply = harness.call("diagnostics", "{}");

    assertTrue(reply.getBoolean("success"));
    JSObject data = reply.getJSObject("data");
    assertEquals("android", data.getString("platform"));
    assertEquals("2026.10.02.2", data.getString("nativeBuild"));
    assertEquals("1.0", data.getString("appVersion"));
    assertEquals(1, data.getInt("appVersionCode"));
    assertTrue(data.getBoolean("bluetoothAvailable"));
    JSONObject device = data.getJSONArray("usbDevices").getJSONObject(0);
    assertEquals(0x1234, device.getInt("vendorId"));
    assertEquals(0x0101, device.getInt("productId"));
    JSONArray endpoints = device.getJSONArray("interfaceDetails").getJSONObject(0).getJSONArray("endpoints");
    assertEquals(2, endpoints.length());
    // The first endpoint is UsbDevices.BULK_IN, and 64 is the packet size UsbDevices gives every
    // endpoint.
    assertEquals(0x81, endpoints.getJSONObject(0).getInt("address"));
    assertEquals(64, endpoints.getJSONObject(0).getInt("maxPacketSize"));
  }
}
