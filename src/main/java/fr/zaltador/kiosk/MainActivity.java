/*
 * Registers the printer plugin before super.onCreate, so the bridge that onCreate builds includes
 * it.
 */
package fr.zaltador.kiosk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(ClassicBluetoothPrinterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
