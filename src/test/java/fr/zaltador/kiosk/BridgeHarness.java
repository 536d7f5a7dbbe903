/*
 * Drives MainActivity's Capacitor bridge in Robolectric as the web page would. post builds a
 * message, tagged with a fresh callbackId, for the ClassicBluetoothPrinter plugin and hands it to
 * the androidBridge JavaScript interface. reply then runs main-looper work until a fromNative
 * script carries that id. call joins the two with a 20-second wait. The static helpers reach the
 * shadow UsbManager and fake the system's permission answer, so tests can control when and how a
 * pending USB request is resolved.
 */
package fr.zaltador.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: launches MainActivity under Robolectric and plays the kiosk's web code, posting
 * calls to the androidBridge interface and reading the window.Capacitor.fromNative replies.
 */
class BridgeHarness {
  final ActivityController<MainActivity> controller;
  private int nextCallbackId = 0;

  /**
   * Robolectric's WebView shadow has no current WebView package unless one is set, and the bridge
   * reads that package while it builds its WebView during setup.
   */
  BridgeHarness() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  WebView webView() {
    return controller.get().getBridge().getWebView();
  }

  /** Posts a plugin call as the web code does and returns its callbackId. */
  String post(String method, String options) throws Exception {
    // Pre-increment makes the first id "1", and each harness counts on its own, so ids are unique
    // only within one harness.
    String callbackId = String.valueOf(++nextCallbackId);
    JSObject message = new JSObject();
    message.put("callbackId", callbackId);
    message.put("pluginId", "ClassicBluetoothPrinter");
    message.put("methodName", method);
    message.put("options", new JSObject(options));
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** Idles the main looper until the reply to callbackId comes, or returns null after timeoutMs. */
  JSObject reply(String callbackId, long timeoutMs) throws Exception {
    long deadline = System.currentTimeMillis() + timeoutMs;
    String prefix = "window.Capacitor.fromNative(";
    do {
      // Idling runs the work the plugin posted to the main thread, including the
      // evaluateJavascript call that delivers a reply.
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView()).getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) {
        // Drops the prefix and the closing parenthesis, so "window.Capacitor.fromNative({...})"
        // leaves "{...}" to parse.
        JSObject reply = new JSObject(script.substring(prefix.length(), script.length() - 1));
        // A reply to another call is ignored, and polling goes on until the deadline.
        if (callbackId.equals(reply.getString("callbackId"))) return reply;
      }
      // The sleep gives the plugin's background threads time to finish, for example while they
      // wait on a USB permission answer.
      Thread.sleep(10);
    } while (System.currentTimeMillis() < deadline);
    return null;
  }

  /** The error message of a rejected call's reply. */
  static String error(JSObject reply) throws Exception {
    return reply.getJSObject("error").getString("message");
  }

  static ShadowUsbManager usb() {
    return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
  }

  /** Sends the USB permission broadcast that the system sends after requestPermission. */
  static void answerUsbPermission(UsbDevice device, boolean granted) {
    // The action must be the one the plugin's receiver listens for; setPackage makes the broadcast
    // explicit to this app.
    Intent answer = new Intent("fr.zaltador.kiosk.USB_PERMISSION")
      .setPackage(RuntimeEnvironment.getApplication().getPackageName())
      .putExtra(UsbManager.EXTRA_DEVICE, device)
      .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    RuntimeEnvironment.getApplication().sendBroadcast(answer);
  }

  JSObject call(String method, String options) throws Exception {
    return reply(post(method, options), 20000);
  }
}
