package ru.a402d.qrscanner;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/** Looks for barcodes of the given format (0 = any) in each frame and reports the first one. */
public class BarcodeScanningProcessor extends VisionProcessorBase<List<Barcode>> {

  private static final String TAG = "BarcodeProcessor";

  /** Gets the first code's raw text, or null when a frame holds no code. */
  public interface OnBarcode {
    void onBarcode(String barcode);
  }

  private final OnBarcode onBarcode;
  private final BarcodeScanner scanner;

  public BarcodeScanningProcessor(OnBarcode onBarcode, int barcodeFormat) {
    this.onBarcode = onBarcode;
    scanner = BarcodeScanning.getClient(
        new BarcodeScannerOptions.Builder().setBarcodeFormats(barcodeFormat).build());
  }

  @Override
  protected Task<List<Barcode>> detectInImage(InputImage image) {
    return scanner.process(image);
  }

  @Override
  protected void onSuccess(@NonNull List<Barcode> barcodes, @NonNull FrameMetadata frameMetadata,
      @NonNull GraphicOverlay graphicOverlay) {
    onBarcode.onBarcode(barcodes.isEmpty() ? null : barcodes.get(0).getRawValue());
  }

  @Override
  protected void onFailure(@NonNull Exception e) {
    Log.e(TAG, "Barcode detection failed", e);
  }
}
