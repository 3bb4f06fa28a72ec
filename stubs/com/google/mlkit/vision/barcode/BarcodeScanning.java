/*
 * Stub of ML Kit's BarcodeScanning entry point (com.google.mlkit:barcode-scanning, not usable on
 * the JVM host), written from its callers: hands out a ZXing-backed BarcodeScanner.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

  public static BarcodeScanner getClient(BarcodeScannerOptions options) {
    return new BarcodeScanner(options);
  }
}
