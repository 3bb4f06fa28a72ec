/*
 * A ViewGroup that keeps its own SurfaceView beneath the layout's children and starts the camera
 * only when a start request and a live surface are both present. start() records the request and
 * the camera source, and surfaceCreated records the surface. Both call startIfReady, and whichever
 * comes second opens the camera. Every child is laid out to fill the whole view.
 */
package ru.a402d.qrscanner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView, with the overlay (a child from the layout) on top.
 * The camera starts once both start() was called and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

  private static final String TAG = "CameraSourcePreview";

  private final SurfaceView surfaceView;
  /**
   * Set by start() and cleared once the camera has started, so a later surfaceCreated does not
   * reopen it without a new start().
   */
  private boolean startRequested;
  /**
   * Tracks the surface's life, so the camera is never handed a holder whose surface is gone.
   */
  private boolean surfaceAvailable;
  private CameraSource cameraSource;

  public CameraSourcePreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    surfaceView = new SurfaceView(context);
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
          startIfReady();
        } catch (IOException e) {
          // The callback cannot throw, so a failed start can only be logged here.
          Log.e(TAG, "Could not start camera source.", e);
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
      }
    });
    // Index 0 puts the surface beneath the children from the layout, so the overlay draws on top
    // of the preview.
    addView(surfaceView, 0);
  }

  public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
    this.cameraSource = cameraSource;
    startRequested = true;
    startIfReady();
  }

  public void stop() {
    if (cameraSource != null) {
      cameraSource.stop();
    }
  }

  private void startIfReady() throws IOException {
    if (startRequested && surfaceAvailable) {
      cameraSource.start(surfaceView.getHolder());
      // Cleared only after a successful start; if start throws, the request stays and the next
      // surfaceCreated tries again.
      startRequested = false;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int i = 0; i < getChildCount(); i++) {
      // Each child gets the full bounds, so the preview and the overlay cover the same area.
      getChildAt(i).layout(0, 0, right - left, bottom - top);
    }
  }
}
