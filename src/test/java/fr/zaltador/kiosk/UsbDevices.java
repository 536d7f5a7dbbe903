/*
 * Builds fake USB devices with one configuration, one interface and only bulk endpoints. Tests
 * attach them to the shadow UsbManager, and the plugin's device choice rests on their ids, product
 * names and interface classes.
 */
package fr.zaltador.kiosk;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** Test helper: builds the USB devices that the tests attach to Robolectric's UsbManager. */
final class UsbDevices {
  /**
   * In a USB endpoint address, bit 7 marks an IN endpoint: 0x81 is IN endpoint 1, while 0x02 is
   * OUT endpoint 2.
   */
  static final int BULK_IN = 0x81;
  static final int BULK_OUT = 0x02;

  private UsbDevices() {}

  /** The payment terminal 0x1234:0x0101: one vendor-specific interface with bulk IN and OUT. */
  static UsbDevice terminal() {
    return device("/dev/bus/usb/001/002", 0x1234, 0x0101, "Terminal", UsbConstants.USB_CLASS_VENDOR_SPEC, BULK_IN, BULK_OUT);
  }

  /** A device with one interface of the given class and the given endpoint addresses, all bulk. */
  static UsbDevice device(String path, int vendorId, int productId, String productName, int interfaceClass, int... endpointAddresses) {
    UsbEndpoint[] endpoints = new UsbEndpoint[endpointAddresses.length];
    for (int i = 0; i < endpoints.length; i++) {
      // Every endpoint gets a 64-byte max packet size, which diagnostics reports back.
      endpoints[i] = new UsbEndpoint(endpointAddresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }
    // Interface id 0 and alternate setting 0, with no name.
    UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
    usbInterface.setEndpoints(endpoints);
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
    configuration.setInterfaces(new UsbInterface[] {usbInterface});
    return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "Maker", productName, "1.0",
      new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
        @Override
        public String getSerial(String packageName) {
          // The serial comes from the path, so devices at different paths report different
          // serials.
          return "SN-" + path;
        }
      });
  }
}
