/*
 * Stub of ML Kit's BarcodeScannerOptions (com.google.mlkit:barcode-scanning, not usable on the
 * JVM host), written from its callers: the mask of Barcode.FORMAT_* values to look for.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

  final int formats;

  private BarcodeScannerOptions(int formats) {
    this.formats = formats;
  }

  public static class Builder {

    private int formats;

    /** A mask of Barcode.FORMAT_* values; FORMAT_ALL_FORMATS (0) looks for every format. */
    public Builder setBarcodeFormats(int format) {
      formats = format;
      return this;
    }

    public BarcodeScannerOptions build() {
      return new BarcodeScannerOptions(formats);
    }
  }
}
