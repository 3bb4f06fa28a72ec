/*
 * Stub of ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning decodes through an
 * Android-native library that cannot load on the JVM host), written from its callers. It decodes
 * for real with ZXing (com.google.zxing:core) from the InputImage's NV21/YV12 luminance plane or
 * bitmap, on the calling thread, and answers with an already completed Task.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {

  /** The ZXing format for bit i of the Barcode.FORMAT_* mask. */
  private static final BarcodeFormat[] FORMATS = {
      BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
      BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
      BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
      BarcodeFormat.AZTEC};

  private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

  BarcodeScanner(BarcodeScannerOptions options) {
    if (options.formats != Barcode.FORMAT_ALL_FORMATS) {
      List<BarcodeFormat> formats = new ArrayList<>();
      for (int i = 0; i < FORMATS.length; i++) {
        if ((options.formats & (1 << i)) != 0) formats.add(FORMATS[i]);
      }
      hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }
  }

  public Task<List<Barcode>> process(InputImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    LuminanceSource source;
    if (image.getFormat() == InputImage.IMAGE_FORMAT_BITMAP) {
      int[] pixels = new int[width * height];
      image.getBitmapInternal().getPixels(pixels, 0, width, 0, 0, width, height);
      source = new RGBLuminanceSource(width, height, pixels);
    } else if (image.getFormat() == InputImage.IMAGE_FORMAT_NV21
        || image.getFormat() == InputImage.IMAGE_FORMAT_YV12) {
      // both start with the full-size luminance plane
      ByteBuffer buffer = image.getByteBuffer().duplicate();
      buffer.rewind();
      byte[] yuv = new byte[buffer.remaining()];
      buffer.get(yuv);
      source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
    } else {
      return Tasks.forException(
          new MlKitException("Unsupported image format", MlKitException.INVALID_ARGUMENT));
    }
    List<Barcode> barcodes = new ArrayList<>();
    try {
      barcodes.add(new Barcode(new MultiFormatReader()
          .decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText()));
    } catch (ReaderException e) {
      // no readable code in this image
    }
    return Tasks.forResult(barcodes);
  }
}
