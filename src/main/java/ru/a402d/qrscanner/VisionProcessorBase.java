package ru.a402d.qrscanner;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build.VERSION_CODES;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base class for ML Kit frame processors. Subclasses need to implement {@link
 * #onSuccess(Object, FrameMetadata, GraphicOverlay)} to define what they want to with the detection
 * results and {@link #detectInImage(InputImage)} to specify the detector object.
 *
 * @param <T> The type of the detected feature.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

  // Set while a frame is being processed; new frames are skipped until then.
  private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);

  /**
   * Frames that arrive while a detection is in flight are dropped, not queued.
   */
  @Override
  public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {

    if (shouldThrottle.get()) {
      return;
    }

    // The buffer is read as NV21 with rotation 0. The width and height in frameMetadata must match
    // the buffer's layout.
    detectInVisionImage(
        InputImage.fromByteBuffer(
            data,
            /* width= */ frameMetadata.getWidth(),
            /* height= */ frameMetadata.getHeight(),
            /* rotationDegrees= */ 0,
            InputImage.IMAGE_FORMAT_NV21),
        frameMetadata,
        graphicOverlay);
  }

  @Override
  @RequiresApi(VERSION_CODES.KITKAT)
  public void process(Bitmap bitmap, GraphicOverlay graphicOverlay) {
    if (shouldThrottle.get()) {
      return;
    }
    detectInVisionImage(InputImage.fromBitmap(bitmap, 0), null, graphicOverlay);
  }

  @Override
  @RequiresApi(VERSION_CODES.LOLLIPOP)
  public void process(@NonNull Image image, int rotation, GraphicOverlay graphicOverlay) {
    if (shouldThrottle.get()) {
      return;
    }

    FrameMetadata frameMetadata =
        new FrameMetadata.Builder().setWidth(image.getWidth()).setHeight(image.getHeight()).build();
    // The rotation goes only into the InputImage. The metadata passed on to onSuccess carries just
    // the width and height.
    detectInVisionImage(
        InputImage.fromMediaImage(image, rotation), frameMetadata, graphicOverlay);
  }

  private void detectInVisionImage(
      InputImage image, final FrameMetadata metadata, final GraphicOverlay graphicOverlay) {
    // Begin throttling until this frame of input has been processed, either in onSuccess or
    // onFailure; set before the detection starts, so that a task that completes at once clears it.
    shouldThrottle.set(true);
    detectInImage(image)
            .addOnSuccessListener(
                    new OnSuccessListener<T>() {
                      @Override
                      public void onSuccess(@NonNull T results) {
                        shouldThrottle.set(false);
                        VisionProcessorBase.this.onSuccess(results, metadata, graphicOverlay);
                      }
                    })
            .addOnFailureListener(
                    new OnFailureListener() {
                      @Override
                      public void onFailure(@NonNull Exception e) {
                        shouldThrottle.set(false);
                        VisionProcessorBase.this.onFailure(e);
                      }
                    });
  }

  /**
   * Only the completion of this Task clears the throttle, by success or by failure. A Task that
   * never completes blocks every later frame.
   */
  protected abstract Task<T> detectInImage(InputImage image);

  protected abstract void onSuccess(
          @NonNull T results, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

  protected abstract void onFailure(@NonNull Exception e);

  @Override
  public void stop() {}
}
