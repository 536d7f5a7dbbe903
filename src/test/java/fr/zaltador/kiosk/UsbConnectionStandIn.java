/*
 * Replaces UsbDeviceConnection in the tests that name it in @Config. Every connection the plugin
 * opens shares the static queue, list and flags, so each test calls reset first. Test code fills
 * incoming and rawDescriptors and sets claimable before making a plugin call, then inspects
 * written afterwards.
 */
package fr.zaltador.kiosk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Test stand-in for the payment terminal's and the USB printer's connection: bulk IN reads come
 * from a queue, bulk OUT writes are captured, raw descriptors and the claim result are set by the
 * test. Robolectric's own shadow feeds no IN data and blocks once 1024 written bytes are unread.
 */
@Implements(UsbDeviceConnection.class)
public class UsbConnectionStandIn extends ShadowUsbDeviceConnection {
  /**
   * Static because Robolectric creates a new shadow for each connection, while a test sets its
   * data before any connection exists.
   */
  static final Queue<byte[]> incoming = new ConcurrentLinkedQueue<>();
  static final List<byte[]> written = new CopyOnWriteArrayList<>();
  static byte[] rawDescriptors;
  static boolean claimable;

  static void reset() {
    incoming.clear();
    written.clear();
    rawDescriptors = null;
    // Claims succeed unless a test sets this to false.
    claimable = true;
  }

  @Implementation
  protected byte[] getRawDescriptors() {
    return rawDescriptors;
  }

  @Implementation
  @Override
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    return claimable;
  }

  @Implementation
  @Override
  protected boolean releaseInterface(UsbInterface usbInterface) {
    return true;
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      // Keeps only the first length bytes, so a 1808-byte tail is recorded at its true size, and
      // reports the whole length as sent.
      written.add(Arrays.copyOf(buffer, length));
      return length;
    }
    // Each IN transfer returns one queued array whole, whatever length was asked; an empty queue
    // returns -1, as a failed transfer does.
    byte[] data = incoming.poll();
    if (data == null) return -1;
    System.arraycopy(data, 0, buffer, 0, data.length);
    return data.length;
  }
}
