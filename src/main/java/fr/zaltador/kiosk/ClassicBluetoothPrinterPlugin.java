/*
 * Capacitor plugin that lets the web layer drive a receipt printer over a TCP socket, a USB bulk
 * endpoint or a bonded Bluetooth RFCOMM link, and inspect or passively read a USB payment
 * terminal. connect picks a transport and keeps its open handle in fields, print writes to
 * whichever handle is set, and disconnectInternal closes them all, so connect must succeed before
 * print does anything. USB permission is asynchronous: a method stores its call and device in a
 * pending pair, registers usbPermissionReceiver once, asks the system, and the receiver later
 * finishes that call. Passive listening runs on its own thread and keeps the call alive until it
 * resolves.
 */
package fr.zaltador.kiosk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(name = "ClassicBluetoothPrinter")
public class ClassicBluetoothPrinterPlugin extends Plugin {
  /**
   * Used both for the permission PendingIntent and for the receiver's IntentFilter; the two must
   * match for the system's answer to reach usbPermissionReceiver.
   */
  private static final String ACTION_USB_PERMISSION = "fr.zaltador.kiosk.USB_PERMISSION";

  /**
   * Set in load(); findUsbDevice and findUsbPrinter return null while it is null.
   */
  private UsbManager usbManager;
  /**
   * Set together with usbEndpoint by connectUsb and cleared together by disconnectInternal; print
   * uses USB only when both are non-null.
   */
  private UsbDeviceConnection usbConnection;
  private UsbEndpoint usbEndpoint;
  /**
   * Assigned before its connect() call, so after a failed connect it can hold an unconnected
   * socket; print checks isConnected and the next disconnectInternal closes it.
   */
  private BluetoothSocket bluetoothSocket;
  /**
   * Like bluetoothSocket, assigned by connectNetwork before connecting, so print also checks
   * isConnected here.
   */
  private Socket networkSocket;
  /**
   * Each flow has a single pending slot, so a second request of the same kind before the broadcast
   * arrives replaces the stored call and device.
   */
  private PluginCall pendingUsbCall;
  private UsbDevice pendingUsbDevice;
  private PluginCall pendingPaymentProbeCall;
  private UsbDevice pendingPaymentProbeDevice;
  private PluginCall pendingPassiveListenCall;
  private UsbDevice pendingPassiveListenDevice;
  /**
   * Makes registerUsbReceiver register only once; handleOnDestroy resets it after unregistering.
   */
  private boolean receiverRegistered = false;
  /**
   * Finishes whichever call is waiting on a USB permission answer; runs on the main thread.
   */
  private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any other broadcast reaching this receiver is ignored.
      if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;

      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      // Both values come from UsbManager extras; a missing grant flag counts as denied.
      boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

      // All three permission requests share this action and request code 0, so the result is
      // routed to the pending call whose device it names, checked in a fixed order: passive
      // listen, then payment probe, then printer connect. A broadcast without a device serves the
      // first pending call in that order.
      if (pendingPassiveListenCall != null && (device == null || device.equals(pendingPassiveListenDevice))) {
        PluginCall call = pendingPassiveListenCall;
        pendingPassiveListenCall = null;
        pendingPassiveListenDevice = null;

        // Without a device there is nothing to open, so even a grant is treated as a denial.
        if (!granted || device == null) {
          call.reject("usb_permission_denied");
          return;
        }

        // Listening can block for up to 15 seconds, so it goes to a worker thread instead of
        // running inside onReceive.
        startPassiveListenAsync(device, call);
        return;
      }

      if (pendingPaymentProbeCall != null && (device == null || device.equals(pendingPaymentProbeDevice))) {
        PluginCall call = pendingPaymentProbeCall;
        pendingPaymentProbeCall = null;
        pendingPaymentProbeDevice = null;

        if (!granted || device == null) {
          call.reject("usb_permission_denied");
          return;
        }

        // The probe runs here synchronously; it only opens the device briefly and closes it before
        // returning.
        try {
          call.resolve(probeUsbPaymentTerminal(device));
        } catch (Exception error) {
          call.reject("payment_terminal_probe_failed", error);
        }
        return;
      }

      // Printer branch: nothing to do when no connect call waits or the broadcast names another
      // device.
      if (pendingUsbCall == null || (device != null && !device.equals(pendingUsbDevice))) return;

      // Slots are cleared by hand here because the finally block below only covers the granted
      // path.
      if (!granted || device == null) {
        pendingUsbCall.reject("usb_permission_denied");
        pendingUsbCall = null;
        pendingUsbDevice = null;
        return;
      }

      // connectUsb re-checks that the device is a printer candidate and may throw, which becomes
      // usb_connect_failed; the finally block frees the slot in both outcomes.
      try {
        connectUsb(device);
        JSObject result = new JSObject();
        // French fallback name when the device reports no product name.
        result.put("name", device.getProductName() != null ? device.getProductName() : "Imprimante USB");
        result.put("type", "usb");
        pendingUsbCall.resolve(result);
      } catch (Exception error) {
        pendingUsbCall.reject("usb_connect_failed", error);
      } finally {
        pendingUsbCall = null;
        pendingUsbDevice = null;
      }
    }
  };

  @Override
  public void load() {
    // Only the USB service is cached; Bluetooth adapters are looked up at each use.
    usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
  }

  @PluginMethod
  public void diagnostics(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("platform", "android");
      result.put("manufacturer", Build.MANUFACTURER);
      result.put("model", Build.MODEL);
      result.put("androidVersion", Build.VERSION.RELEASE);
      // Fixed label reported as-is so the web layer can tell which native code it talks to.
      result.put("nativeBuild", "2026.10.02.2");

      // A failed package lookup reports null versions instead of failing the whole diagnostics
      // call.
      try {
        PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        result.put("appVersion", packageInfo.versionName);
        // getLongVersionCode exists from API 28; older releases only have the int versionCode
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          result.put("appVersionCode", packageInfo.getLongVersionCode());
        } else {
          result.put("appVersionCode", packageInfo.versionCode);
        }
      } catch (Exception error) {
        result.put("appVersion", JSObject.NULL);
        result.put("appVersionCode", JSObject.NULL);
      }

      // Constant capability flags, always true in this code.
      result.put("paymentProbeAvailable", true);
      result.put("passiveListenAvailable", true);
      // A null default adapter means the device has no Bluetooth hardware.
      result.put("bluetoothAvailable", BluetoothAdapter.getDefaultAdapter() != null);

      JSArray usbDevices = new JSArray();
      // Lists every attached USB device with each interface's class codes and each endpoint's
      // address, direction, type and packet size.
      if (usbManager != null) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
          JSObject item = new JSObject();
          String productName = device.getProductName();
          item.put("name", productName != null ? productName : "USB Device");
          item.put("vendorId", device.getVendorId());
          item.put("productId", device.getProductId());
          item.put("interfaces", device.getInterfaceCount());

          JSArray interfaceDetails = new JSArray();
          for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            JSObject interfaceItem = new JSObject();
            interfaceItem.put("index", i);
            interfaceItem.put("classCode", usbInterface.getInterfaceClass());
            interfaceItem.put("subclassCode", usbInterface.getInterfaceSubclass());
            interfaceItem.put("protocolCode", usbInterface.getInterfaceProtocol());

            JSArray endpoints = new JSArray();
            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
              UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
              JSObject endpointItem = new JSObject();
              endpointItem.put("address", endpoint.getAddress());
              endpointItem.put("direction", endpoint.getDirection());
              endpointItem.put("type", endpoint.getType());
              endpointItem.put("maxPacketSize", endpoint.getMaxPacketSize());
              endpoints.put(endpointItem);
            }
            interfaceItem.put("endpoints", endpoints);
            interfaceDetails.put(interfaceItem);
          }
          item.put("interfaceDetails", interfaceDetails);
          usbDevices.put(item);
        }
      }
      result.put("usbDevices", usbDevices);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("diagnostics_failed", error);
    }
  }

  @PluginMethod
  public void probePaymentTerminal(PluginCall call) {
    Integer vendorId = call.getInt("vendorId");
    Integer productId = call.getInt("productId");

    // getInt yields null when the key is absent or not an integer, so both ids are required.
    if (vendorId == null || productId == null) {
      call.reject("payment_terminal_ids_missing");
      return;
    }

    try {
      UsbDevice device = findUsbDevice(vendorId, productId);
      if (device == null) {
        call.reject("payment_terminal_not_found");
        return;
      }

      // Without permission the answer arrives later through usbPermissionReceiver, which resolves
      // or rejects this call.
      if (!usbManager.hasPermission(device)) {
        registerUsbReceiver();
        // From Android 12 a PendingIntent needs an explicit mutability flag; it must be mutable so
        // the system can add the device and grant extras.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
          getContext(),
          0,
          new Intent(ACTION_USB_PERMISSION),
          flags
        );
        // The slot is filled before requestPermission so the receiver finds it even if the answer
        // comes back quickly.
        pendingPaymentProbeCall = call;
        pendingPaymentProbeDevice = device;
        usbManager.requestPermission(device, permissionIntent);
        return;
      }

      call.resolve(probeUsbPaymentTerminal(device));
    } catch (Exception error) {
      call.reject("payment_terminal_probe_failed", error);
    }
  }

  /**
   * Returns the first device whose vendor and product ids both match, in the order getDeviceList
   * yields them, or null when none does or the manager is missing.
   */
  private UsbDevice findUsbDevice(int vendorId, int productId) {
    if (usbManager == null) return null;

    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (device.getVendorId() == vendorId && device.getProductId() == productId) {
        return device;
      }
    }

    return null;
  }

  /**
   * Builds a description from getters, the raw descriptor bytes and a non-forced claim test per
   * interface, then closes the connection; it never calls a transfer method.
   */
  private JSObject probeUsbPaymentTerminal(UsbDevice device) throws Exception {
    JSObject result = new JSObject();
    result.put("name", device.getProductName() != null ? device.getProductName() : "USB Device");
    result.put("vendorId", device.getVendorId());
    result.put("productId", device.getProductId());
    result.put("deviceClass", device.getDeviceClass());
    result.put("deviceSubclass", device.getDeviceSubclass());
    result.put("deviceProtocol", device.getDeviceProtocol());
    result.put("deviceId", device.getDeviceId());
    result.put("deviceName", device.getDeviceName());
    // Reports the permission state as seen at probe time.
    result.put("hasPermission", usbManager != null && usbManager.hasPermission(device));

    // These getters can throw, typically a SecurityException without permission; a failure is
    // reported as null rather than aborting the probe.
    try {
      result.put("manufacturerName", device.getManufacturerName());
    } catch (Exception error) {
      result.put("manufacturerName", JSObject.NULL);
    }

    try {
      result.put("serialNumber", device.getSerialNumber());
    } catch (Exception error) {
      result.put("serialNumber", JSObject.NULL);
    }

    JSArray interfaceDetails = new JSArray();
    boolean openedReadOnly = false;
    boolean interfaceClaimableReadOnly = false;
    UsbDeviceConnection connection = null;

    try {
      // openDevice returns null when the device cannot be opened; the probe then still lists
      // interfaces, with every claim result false.
      connection = usbManager.openDevice(device);
      openedReadOnly = connection != null;

      if (connection != null) {
        byte[] rawDescriptors = connection.getRawDescriptors();
        if (rawDescriptors != null) {
          StringBuilder descriptorHex = new StringBuilder();
          // Dumps at most 256 bytes while the length field gives the full size; for example a
          // 300-byte descriptor yields 256 hex pairs and length 300.
          int maxBytes = Math.min(rawDescriptors.length, 256);
          for (int index = 0; index < maxBytes; index++) {
            // Masking with 0xff turns the signed byte into 0..255 so negative bytes print as two
            // hex digits, e.g. -1 becomes FF.
            descriptorHex.append(String.format("%02X", rawDescriptors[index] & 0xff));
            // A space goes only between pairs, so the string has no trailing space.
            if (index + 1 < maxBytes) descriptorHex.append(" ");
          }
          result.put("rawDescriptorsHex", descriptorHex.toString());
          result.put("rawDescriptorsLength", rawDescriptors.length);
        }
      }

      for (int i = 0; i < device.getInterfaceCount(); i++) {
        UsbInterface usbInterface = device.getInterface(i);
        JSObject interfaceItem = new JSObject();
        interfaceItem.put("index", i);
        interfaceItem.put("classCode", usbInterface.getInterfaceClass());
        interfaceItem.put("subclassCode", usbInterface.getInterfaceSubclass());
        interfaceItem.put("protocolCode", usbInterface.getInterfaceProtocol());

        boolean claimed = false;
        if (connection != null) {
          try {
            // force=false does not detach a kernel driver, so the claim succeeds only when no
            // driver holds the interface; it is released right away.
            claimed = connection.claimInterface(usbInterface, false);
            if (claimed) {
              interfaceClaimableReadOnly = true;
              connection.releaseInterface(usbInterface);
            }
          } catch (Exception ignored) { }
        }
        interfaceItem.put("claimableReadOnly", claimed);

        JSArray endpoints = new JSArray();
        for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
          UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
          JSObject endpointItem = new JSObject();
          endpointItem.put("address", endpoint.getAddress());
          endpointItem.put("direction", endpoint.getDirection());
          endpointItem.put("type", endpoint.getType());
          endpointItem.put("maxPacketSize", endpoint.getMaxPacketSize());
          endpointItem.put("interval", endpoint.getInterval());
          endpoints.put(endpointItem);
        }
        interfaceItem.put("endpoints", endpoints);
        interfaceDetails.put(interfaceItem);
      }
    } finally {
      // The connection is closed in every path, including when building the interface list throws.
      if (connection != null) connection.close();
    }

    result.put("openedReadOnly", openedReadOnly);
    result.put("interfaceClaimableReadOnly", interfaceClaimableReadOnly);
    result.put("interfaces", interfaceDetails);
    // Constant marker fields describing the probe; they are not computed.
    result.put("safeProbe", true);
    result.put("note", "Lecture USB uniquement : aucune commande ni donnee de paiement envoyee au terminal.");
    return result;
  }

  @PluginMethod
  public void listenPaymentTerminalPassive(PluginCall call) {
    Integer vendorId = call.getInt("vendorId");
    Integer productId = call.getInt("productId");
    Integer durationMs = call.getInt("durationMs", 12000);
    if (vendorId == null || productId == null) {
      call.reject("payment_terminal_ids_missing");
      return;
    }
    // Covers a null from getInt despite the default argument.
    if (durationMs == null) durationMs = 12000;
    // Clamps the window to 1000..15000 ms; for example 500 becomes 1000, 20000 becomes 15000 and
    // the default 12000 stays.
    final int listenDurationMs = Math.max(1000, Math.min(durationMs, 15000));

    try {
      UsbDevice device = findUsbDevice(vendorId, productId);
      if (device == null) {
        call.reject("payment_terminal_not_found");
        return;
      }
      // Keeps the call usable after this method returns; it is switched off after the worker
      // thread or the permission path finishes it.
      call.setKeepAlive(true);

      if (!usbManager.hasPermission(device)) {
        registerUsbReceiver();
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
          getContext(),
          0,
          new Intent(ACTION_USB_PERMISSION),
          flags
        );
        pendingPassiveListenCall = call;
        pendingPassiveListenDevice = device;
        usbManager.requestPermission(device, permissionIntent);
        return;
      }

      // The read loop blocks for the whole window, so it runs on a named worker thread rather than
      // the plugin call thread.
      new Thread(() -> {
        try {
          call.resolve(listenUsbPaymentTerminalPassive(device, listenDurationMs));
        } catch (Exception error) {
          call.reject("payment_terminal_passive_listen_failed", error);
        } finally {
          call.setKeepAlive(false);
        }
      }, "zaltador-tpe-passive-listen").start();
    } catch (Exception error) {
      call.reject("payment_terminal_passive_listen_failed", error);
      // Switches keep-alive off again, since it was set before the failing step.
      call.setKeepAlive(false);
    }
  }

  /**
   * Permission path: the clamped value from the first invocation was local, so the duration is
   * read again from the saved call and clamped the same way.
   */
  private void startPassiveListenAsync(UsbDevice device, PluginCall call) {
    Integer durationMs = call.getInt("durationMs", 12000);
    final int listenDurationMs = Math.max(1000, Math.min(durationMs != null ? durationMs : 12000, 15000));
    new Thread(() -> {
      try {
        call.resolve(listenUsbPaymentTerminalPassive(device, listenDurationMs));
      } catch (Exception error) {
        call.reject("payment_terminal_passive_listen_failed", error);
      } finally {
        call.setKeepAlive(false);
      }
    }, "zaltador-tpe-passive-listen").start();
  }

  /**
   * Uses the first bulk IN endpoint found, scanning interfaces and endpoints in index order,
   * claims its interface without force and polls it until the window ends or about 4096 bytes
   * arrive, recording each non-empty read.
   */
  private JSObject listenUsbPaymentTerminalPassive(UsbDevice device, int durationMs) throws Exception {
    UsbInterface targetInterface = null;
    UsbEndpoint targetEndpoint = null;

    for (int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); interfaceIndex++) {
      UsbInterface usbInterface = device.getInterface(interfaceIndex);
      for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
        UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
        if (
          endpoint.getDirection() == UsbConstants.USB_DIR_IN &&
          endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
        ) {
          targetInterface = usbInterface;
          targetEndpoint = endpoint;
          break;
        }
      }
      if (targetEndpoint != null) break;
    }

    // A device without any bulk IN endpoint fails before it is opened.
    if (targetInterface == null || targetEndpoint == null) {
      throw new Exception("usb_input_endpoint_not_found");
    }

    UsbDeviceConnection connection = usbManager.openDevice(device);
    if (connection == null) throw new Exception("usb_open_failed");

    JSObject result = new JSObject();
    JSArray chunks = new JSArray();
    int totalBytes = 0;
    int reads = 0;
    long startedAt = System.currentTimeMillis();

    try {
      // A non-forced claim fails when a kernel driver holds the interface; the finally block still
      // closes the connection.
      if (!connection.claimInterface(targetInterface, false)) {
        throw new Exception("usb_claim_failed");
      }

      // Buffer is the endpoint's max packet size, but never under 64 bytes; a 512-byte endpoint
      // gets 512, an 8-byte one gets 64.
      byte[] buffer = new byte[Math.max(64, targetEndpoint.getMaxPacketSize())];
      // The byte cap is checked before each read, so the total can pass 4096 by up to one buffer,
      // e.g. 4090 plus a 64-byte read ends at 4154.
      while (System.currentTimeMillis() - startedAt < durationMs && totalBytes < 4096) {
        // The 250 ms timeout lets the loop re-check elapsed time; zero or a negative result means
        // nothing arrived and the loop polls again.
        int transferred = connection.bulkTransfer(targetEndpoint, buffer, buffer.length, 250);
        if (transferred <= 0) continue;

        reads += 1;
        totalBytes += transferred;

        JSObject chunk = new JSObject();
        // Time since start, so chunks can be placed on the listening timeline.
        chunk.put("offsetMs", System.currentTimeMillis() - startedAt);
        chunk.put("length", transferred);

        StringBuilder hex = new StringBuilder();
        StringBuilder ascii = new StringBuilder();
        for (int index = 0; index < transferred; index++) {
          int current = buffer[index] & 0xff;
          if (index > 0) hex.append(" ");
          hex.append(String.format("%02X", current));
          // Bytes 32..126 are shown as printable ASCII, every other byte as a dot.
          ascii.append(current >= 32 && current <= 126 ? (char) current : '.');
        }
        chunk.put("hex", hex.toString());
        chunk.put("ascii", ascii.toString());
        chunks.put(chunk);
      }
      // Released only on a normal exit; after an exception, closing the connection in finally ends
      // it.
      connection.releaseInterface(targetInterface);
    } finally {
      connection.close();
    }

    // Measured duration, which can exceed the requested window by about one read timeout.
    result.put("durationMs", System.currentTimeMillis() - startedAt);
    result.put("endpointAddress", targetEndpoint.getAddress());
    result.put("totalBytes", totalBytes);
    result.put("reads", reads);
    result.put("chunks", chunks);
    result.put("passive", true);
    // Constant, as this method only reads from the endpoint.
    result.put("wroteBytes", 0);
    result.put("note", "Ecoute USB passive uniquement : aucune ecriture envoyee au terminal.");
    return result;
  }

  @PluginMethod
  public void connect(PluginCall call) {
    String mode = call.getString("mode", "auto");
    String host = call.getString("host");
    Integer port = call.getInt("port", 9100);

    try {
      // Any previous transport is closed first so print never writes to a stale link; if closing
      // throws, the call rejects with printer_connect_failed.
      disconnectInternal();

      // A non-blank host forces the network path even when mode is "usb" or "bluetooth"; mode
      // "network" with no host reaches connectNetwork, which throws network_host_missing.
      if ("network".equals(mode) || (host != null && !host.trim().isEmpty())) {
        // Port defaults to 9100 when not given.
        connectNetwork(host, port != null ? port : 9100);
        JSObject result = new JSObject();
        result.put("name", "Imprimante réseau " + host);
        result.put("type", "network");
        call.resolve(result);
        return;
      }

      // USB is tried for every mode except "bluetooth", including unknown mode strings.
      if (!"bluetooth".equals(mode)) {
        UsbDevice device = findUsbPrinter();
        if (device != null) {
          // With permission already granted the connection is made synchronously and the call
          // resolves here.
          if (usbManager.hasPermission(device)) {
            connectUsb(device);
            JSObject result = new JSObject();
            result.put("name", device.getProductName() != null ? device.getProductName() : "Imprimante USB");
            result.put("type", "usb");
            call.resolve(result);
            return;
          }

          // Otherwise the call stays open and usbPermissionReceiver completes it; Bluetooth is not
          // tried in this case.
          registerUsbReceiver();
          int flags = 0;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
          }
          PendingIntent permissionIntent = PendingIntent.getBroadcast(
            getContext(),
            0,
            new Intent(ACTION_USB_PERMISSION),
            flags
          );
          pendingUsbCall = call;
          pendingUsbDevice = device;
          usbManager.requestPermission(device, permissionIntent);
          return;
        }
      }

      // Bluetooth is tried for every mode except "usb", and only after no USB printer candidate
      // was found.
      if (!"usb".equals(mode)) {
        BluetoothDevice device = findBondedBluetoothPrinter();
        if (device != null) {
          // Serial Port Profile UUID
          UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
          bluetoothSocket = device.createRfcommSocketToServiceRecord(spp);
          BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
          // Discovery in progress slows an RFCOMM connect, so it is cancelled just before
          // connecting.
          if (adapter != null) adapter.cancelDiscovery();
          // Blocking connect on the plugin call's thread; a failure is rejected as
          // printer_connect_failed below.
          bluetoothSocket.connect();

          JSObject result = new JSObject();
          result.put("name", device.getName() != null ? device.getName() : "Imprimante Bluetooth");
          result.put("type", "bluetooth");
          call.resolve(result);
          return;
        }
      }

      call.reject("printer_not_found");
    } catch (SecurityException error) {
      call.reject("bluetooth_permission_required", error);
    } catch (Exception error) {
      call.reject("printer_connect_failed", error);
    }
  }

  @PluginMethod
  public void print(PluginCall call) {
    String data = call.getString("data");
    if (data == null || data.isEmpty()) {
      call.reject("print_data_missing");
      return;
    }

    try {
      // Invalid Base64 throws IllegalArgumentException, which is rejected as print_failed.
      byte[] bytes = Base64.getDecoder().decode(data);

      if (usbConnection != null && usbEndpoint != null) {
        int offset = 0;
        while (offset < bytes.length) {
          // Sends at most 4096 bytes per bulk transfer with a 5 second timeout; 10000 bytes go out
          // as 4096, 4096 and 1808.
          int length = Math.min(4096, bytes.length - offset);
          byte[] chunk = new byte[length];
          System.arraycopy(bytes, offset, chunk, 0, length);
          int sent = usbConnection.bulkTransfer(usbEndpoint, chunk, length, 5000);
          // Only a negative return aborts with usb_print_failed.
          if (sent < 0) throw new Exception("usb_print_failed");
          offset += length;
        }
      } else if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
        OutputStream output = bluetoothSocket.getOutputStream();
        output.write(bytes);
        output.flush();
      } else if (networkSocket != null && networkSocket.isConnected()) {
        OutputStream output = networkSocket.getOutputStream();
        output.write(bytes);
        output.flush();
      } else {
        call.reject("printer_not_connected");
        return;
      }

      call.resolve();
    } catch (Exception error) {
      call.reject("print_failed", error);
    }
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    try {
      disconnectInternal();
      call.resolve();
    } catch (Exception error) {
      call.reject("disconnect_failed", error);
    }
  }

  // Payment terminal that must never be picked as a printer
  private boolean isKnownPaymentTerminal(UsbDevice device) {
    // Matches one fixed vendor and product pair; isUsbPrinterCandidate rejects it before any other
    // test.
    return device.getVendorId() == 0x1234 && device.getProductId() == 0x0101;
  }

  /**
   * True when any interface declares the USB printer class.
   */
  private boolean hasPrinterClassInterface(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
    }
    return false;
  }

  /**
   * True when any interface has a bulk OUT endpoint, the kind connectUsb writes to.
   */
  private boolean hasBulkOutEndpoint(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
        if (
          endpoint.getDirection() == UsbConstants.USB_DIR_OUT &&
          endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
        ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Joins the product and manufacturer names, skipping any getter that is null or throws, and
   * matches the lowercased text against generic printer words and brand or model keywords; an
   * empty identity never matches.
   */
  private boolean hasPrinterIdentity(UsbDevice device) {
    StringBuilder identity = new StringBuilder();
    try {
      if (device.getProductName() != null) identity.append(device.getProductName()).append(" ");
    } catch (Exception ignored) { }
    try {
      if (device.getManufacturerName() != null) identity.append(device.getManufacturerName()).append(" ");
    } catch (Exception ignored) { }
    String normalized = identity.toString().toLowerCase();
    return normalized.contains("printer") ||
      normalized.contains("thermal") ||
      normalized.contains("receipt") ||
      normalized.contains("ticket") ||
      normalized.contains("epson") ||
      normalized.contains("xprinter") ||
      normalized.contains("gprinter") ||
      normalized.contains("rongta") ||
      normalized.contains("pos58") ||
      normalized.contains("pos-58") ||
      normalized.contains("pos80") ||
      normalized.contains("pos-80");
  }

  /**
   * Candidate rule: not null, not the known payment terminal, and either a printer-class
   * interface, or a bulk OUT endpoint plus a printer-like name.
   */
  private boolean isUsbPrinterCandidate(UsbDevice device) {
    if (device == null || isKnownPaymentTerminal(device)) return false;
    if (hasPrinterClassInterface(device)) return true;
    return hasBulkOutEndpoint(device) && hasPrinterIdentity(device);
  }

  /**
   * Returns at once the first candidate with a printer-class interface; otherwise the first
   * candidate matched by name and endpoint, or null.
   */
  private UsbDevice findUsbPrinter() {
    if (usbManager == null) return null;
    UsbDevice identityCandidate = null;
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (!isUsbPrinterCandidate(device)) continue;
      if (hasPrinterClassInterface(device)) return device;
      if (identityCandidate == null) identityCandidate = device;
    }
    return identityCandidate;
  }

  /**
   * Re-checks candidacy because the receiver passes in the device named by the broadcast, then
   * opens the device, claims the chosen interface and stores the connection and endpoint for
   * print.
   */
  private void connectUsb(UsbDevice device) throws Exception {
    if (!isUsbPrinterCandidate(device)) throw new Exception("usb_device_not_printer");

    UsbInterface targetInterface = null;
    UsbEndpoint targetEndpoint = null;

    // First pass: printer-class interfaces only; second pass: any interface
    for (int pass = 0; pass < 2 && targetEndpoint == null; pass++) {
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        UsbInterface usbInterface = device.getInterface(i);
        if (pass == 0 && usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
          UsbEndpoint endpoint = usbInterface.getEndpoint(j);
          if (
            endpoint.getDirection() == UsbConstants.USB_DIR_OUT &&
            endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          ) {
            targetInterface = usbInterface;
            targetEndpoint = endpoint;
            break;
          }
        }
        if (targetEndpoint != null) break;
      }
    }

    // Reached when a printer-class device has no bulk OUT endpoint on any interface.
    if (targetInterface == null || targetEndpoint == null) throw new Exception("usb_endpoint_not_found");

    UsbDeviceConnection connection = usbManager.openDevice(device);
    if (connection == null) throw new Exception("usb_open_failed");

    // force=true detaches a kernel driver from the interface; on failure the connection is closed
    // so no open handle is left behind.
    if (!connection.claimInterface(targetInterface, true)) {
      connection.close();
      throw new Exception("usb_claim_failed");
    }

    usbConnection = connection;
    usbEndpoint = targetEndpoint;
  }

  /**
   * Returns the first bonded device, in set order, whose name contains a printer keyword; failing
   * that, the only bonded device when exactly one exists, whatever its name; otherwise null.
   */
  private BluetoothDevice findBondedBluetoothPrinter() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) return null;

    Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
    BluetoothDevice fallback = null;
    for (BluetoothDevice device : bondedDevices) {
      // Records the first device even if unnamed; it is returned only when the bonded set has size
      // 1.
      if (fallback == null) fallback = device;
      String name = device.getName();
      if (name == null) continue;
      String normalized = name.toLowerCase();
      if (
        normalized.contains("printer") ||
        normalized.contains("pos") ||
        normalized.contains("epson") ||
        normalized.contains("ticket")
      ) {
        return device;
      }
    }

    return bondedDevices.size() == 1 ? fallback : null;
  }

  private void connectNetwork(String host, int port) throws Exception {
    // Host is trimmed before use; the connect waits at most 5000 ms.
    if (host == null || host.trim().isEmpty()) throw new Exception("network_host_missing");
    networkSocket = new Socket();
    networkSocket.connect(new InetSocketAddress(host.trim(), port), 5000);
  }

  private void disconnectInternal() throws Exception {
    // Closes in the order USB, Bluetooth, network; an exception from one close propagates and
    // leaves the later fields as they were.
    if (usbConnection != null) {
      usbConnection.close();
      usbConnection = null;
      usbEndpoint = null;
    }
    if (bluetoothSocket != null) {
      bluetoothSocket.close();
      bluetoothSocket = null;
    }
    if (networkSocket != null) {
      networkSocket.close();
      networkSocket = null;
    }
  }

  private void registerUsbReceiver() {
    // The flag keeps repeated permission requests from registering the same receiver twice.
    if (receiverRegistered) return;

    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    // The export flag argument exists from API 33; NOT_EXPORTED stops other apps from sending this
    // action, while the PendingIntent created by this app still delivers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(
        usbPermissionReceiver,
        filter,
        Context.RECEIVER_NOT_EXPORTED
      );
    } else {
      getContext().registerReceiver(usbPermissionReceiver, filter);
    }
    receiverRegistered = true;
  }

  @Override
  protected void handleOnDestroy() {
    // Teardown errors are ignored so unregistering and super.handleOnDestroy still run.
    try {
      disconnectInternal();
    } catch (Exception ignored) { }
    if (receiverRegistered) {
      try {
        getContext().unregisterReceiver(usbPermissionReceiver);
      } catch (Exception ignored) { }
      receiverRegistered = false;
    }
    super.handleOnDestroy();
  }
}
