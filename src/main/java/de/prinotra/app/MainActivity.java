/*
 * Android activity that takes all of its behavior unchanged from Capacitor's BridgeActivity.
 */
package de.prinotra.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
