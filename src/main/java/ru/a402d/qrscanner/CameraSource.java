/*
 * Drives the back camera through the Camera1 API for scanning. start() opens the camera, chooses
 * the supported preview size nearest WANTED_PIXELS, sets NV21 and continuous focus where offered,
 * turns the preview to match the display, and installs a callback that passes each frame and its
 * size to the frame processor. The camera field is the shared state: start() does nothing while it
 * is set, stop() clears it, and toggleFlash() needs it. The processor can be set or replaced at
 * any time, because each frame reads the field anew.
 */
package ru.a402d.qrscanner;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.mlkit.common.MlKitException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The back camera (Camera1 API): shows its preview on a surface and hands each NV21 preview
 * frame to the frame processor.
 */
public class CameraSource {

  private static final String TAG = "CameraSource";
  /**
   * Target area. The chosen size is the supported one whose area is closest, so 640x480 itself
   * wins when it is offered.
   */
  private static final int WANTED_PIXELS = 640 * 480;

  private final Activity activity;
  private final GraphicOverlay graphicOverlay;
  private Camera camera;
  private VisionImageProcessor frameProcessor;

  public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
    this.activity = activity;
    this.graphicOverlay = graphicOverlay;
  }

  public void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
    frameProcessor = processor;
  }

  /** Opens the back camera and starts its preview on the holder's surface. */
  public void start(SurfaceHolder holder) throws IOException {
    if (camera != null) return;
    Camera.CameraInfo info = new Camera.CameraInfo();
    // Searches from the highest id downward, so among several back cameras the one with the
    // highest id is used.
    int id = Camera.getNumberOfCameras() - 1;
    for (; id >= 0; id--) {
      // After the break, info still holds the chosen camera's data; its orientation is used below.
      Camera.getCameraInfo(id, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
    }
    // id ends at -1 only when no camera faces back.
    if (id < 0) throw new IOException("No back camera");
    camera = Camera.open(id);

    Camera.Parameters parameters = camera.getParameters();
    Camera.Size size = null;
    for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
      // Example with 307200 wanted: 800x600 (480000, off by 172800) loses to 720x480 (345600, off
      // by 38400). Because of the strict less-than, a tie keeps the earlier size.
      if (size == null || Math.abs(s.width * s.height - WANTED_PIXELS)
          < Math.abs(size.width * size.height - WANTED_PIXELS)) {
        size = s;
      }
    }
    // Final copies, so the preview callback can put them into every frame's metadata.
    final int width = size.width;
    final int height = size.height;
    parameters.setPreviewSize(width, height);
    parameters.setPreviewFormat(ImageFormat.NV21);
    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }
    camera.setParameters(parameters);
    // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
    int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
    // Adding 360 before the modulo keeps the result in 0..359. For example, sensor 90 and display
    // 270 give (90 - 270 + 360) % 360 = 180.
    camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

    camera.setPreviewCallback(new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive before a processor is set are dropped.
        if (frameProcessor == null) return;
        try {
          // The frame array is wrapped, not copied, and tagged with the preview size chosen above.
          frameProcessor.process(ByteBuffer.wrap(data),
              new FrameMetadata.Builder().setWidth(width).setHeight(height).build(), graphicOverlay);
        } catch (MlKitException e) {
          Log.e(TAG, "Frame not processed", e);
        }
      }
    });
    // The surface must exist at this point; CameraSourcePreview calls start() only once
    // surfaceCreated has fired.
    camera.setPreviewDisplay(holder);
    camera.startPreview();
  }

  /** Stops the preview and frees the camera; start() opens it again. */
  public void stop() {
    if (camera == null) return;
    // The callback is removed first, so no frame reaches the processor while the camera is being
    // released.
    camera.setPreviewCallback(null);
    camera.stopPreview();
    camera.release();
    // Cleared so that a later start() opens the camera again.
    camera = null;
  }

  /** Stops the camera and the frame processor for good. */
  public void release() {
    stop();
    // stop() runs first, so no frame reaches the processor after the processor is stopped.
    if (frameProcessor != null) frameProcessor.stop();
  }

  /** Switches the torch on or off, where the camera has one. */
  public void toggleFlash() {
    if (camera == null) return;
    Camera.Parameters parameters = camera.getParameters();
    List<String> modes = parameters.getSupportedFlashModes();
    if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
    // Flips on the current mode. Any mode other than torch counts as off, so the first toggle
    // turns the torch on.
    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
        ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
    camera.setParameters(parameters);
  }
}
