/*
 * Starts ScanActivity under Robolectric with one back camera and the camera permission granted,
 * triggers the preview surface's creation by hand, and then reaches the activity's Camera through
 * reflection to feed it NV21 preview frames. Each frame is plain grey or a QR code drawn by ZXing
 * across the whole preview; the tests check that scanning goes on after an empty frame and that a
 * decoded code finishes the activity with RESULT_OK and the text. setUp must run first, because
 * frame() needs camera, width and height.
 */
package ru.a402d.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

  private ScanActivity activity;
  private Camera camera;
  private int width;
  private int height;

  @Before
  public void setUp() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Registers camera 0 as back-facing so that the camera source has a camera to open.
    ShadowCamera.addCameraInfo(0, info);
    // on Android, ML Kit's manifest provider does this at start; Robolectric creates no providers
    MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    // Granted before the activity is built, so it does not stop to ask for the permission.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    activity = Robolectric.buildActivity(ScanActivity.class,
        ScanActivity.getStartingIntent(RuntimeEnvironment.getApplication())).setup().get();
    // the host creates the preview surface
    SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
    for (SurfaceHolder.Callback callback
        : Shadow.<ShadowSurfaceView>extract(surface).getFakeSurfaceHolder().getCallbacks()) {
      // ShadowSurfaceView's fake holder does not call surfaceCreated on its own; calling each
      // callback here is what makes the activity open the camera.
      callback.surfaceCreated(surface.getHolder());
    }
    // Reads the private fields cameraSource and camera by name; renaming either one breaks every
    // test here.
    camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    width = size.width;
    height = size.height;
  }

  /** An NV21 frame: the luminance plane of the code (or plain grey), then neutral chroma. */
  private void frame(String text) throws Exception {
    // NV21 is a full-size luminance plane followed by chroma at half that size; a 640×480 preview
    // gives 307200 + 153600 = 460800 bytes.
    byte[] nv21 = new byte[width * height * 3 / 2];
    // 128 serves as mid-grey luminance and as neutral chroma, so a frame with no text is plain
    // grey.
    Arrays.fill(nv21, (byte) 128);
    if (text != null) {
      BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
      for (int y = 0; y < height; y++) {
        // Dark modules become luminance 0 and light ones 255, written only into the luminance
        // plane.
        for (int x = 0; x < width; x++) nv21[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
      }
    }
    Shadow.<ShadowCamera>extract(camera).invokePreviewCallback(nv21);
    // Idling runs the detection result posted to the main looper before the test checks the
    // activity.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void scanningGoesOnUntilAFrameHoldsACode() throws Exception {
    frame(null);
    // A frame with no code leaves the activity open and scanning.
    assertFalse(activity.isFinishing());

    frame("Printer 01:23:45:67:89:AB");
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("Printer 01:23:45:67:89:AB",
        shadowOf(activity).getResultIntent().getStringExtra(ScanActivity.RETURN_BARCODE));
  }

  @Test
  public void upCancels() {
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  @LooperMode(LooperMode.Mode.LEGACY)
  public void aDetectionThatEndsAtOnceLeavesLaterFramesScanned() throws Exception {
    // this looper runs the decoder's completion as soon as it is posted, before process() returns
    frame(null);
    // The second frame must still be decoded even though the first one's completion ran before
    // process() returned.
    frame("Printer 01:23:45:67:89:AB");
    assertTrue(activity.isFinishing());
  }
}
