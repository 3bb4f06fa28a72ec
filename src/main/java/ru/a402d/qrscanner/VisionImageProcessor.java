package ru.a402d.qrscanner;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build.VERSION_CODES;

import androidx.annotation.RequiresApi;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

/** An interface to process the images with different vision detectors and custom image models. */
public interface VisionImageProcessor {

  /** Processes a bitmap image. */
  @RequiresApi(VERSION_CODES.KITKAT)
  void process(Bitmap bitmap, GraphicOverlay graphicOverlay);

  /** Processes ByteBuffer image data, e.g. used for Camera1 live preview case. */
  void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay)
      throws MlKitException;

  /** Processes YUV_420_888 image, e.g. used for Camera2 live preview case. */
  @RequiresApi(VERSION_CODES.LOLLIPOP)
  void process(Image image, int rotation, GraphicOverlay graphicOverlay);

  /** Stops the underlying machine learning model and release resources. */
  void stop();
}
