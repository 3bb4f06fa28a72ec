/*
 * Runs a live camera preview that scans barcodes and returns the first decoded value to the
 * caller, as a RESULT_OK result with the value under RETURN_BARCODE. onCreate builds the camera
 * source at once when the camera permission is already held. Otherwise it asks for the permission,
 * and the source is built in the permission callback. The preview is started in onResume, stopped
 * in onPause and released in onDestroy. The flashlight menu item exists only once the source does,
 * which is why the menu is rebuilt after the permission is granted.
 */
package ru.a402d.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

public class ScanActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

  public static final String RETURN_BARCODE = "RETURN_BARCODE";
  private static final String TAG = "PreviewActivity";
  /**
   * Integer extra passed to BarcodeScanningProcessor; when the caller leaves it out, 0 is used.
   */
  private static final String EXTRA_BARCODE_FORMAT = "EXTRA_BARCODE_FORMAT";
  private static final int PERMISSION_REQUESTS = 1;
  /**
   * Id of the flashlight menu item, matched again in onOptionsItemSelected.
   */
  static final int FLASH_LIGHT_SWITCH = 555;

  /**
   * Stays null until the camera permission is held, and is set back to null when the preview fails
   * to start, which makes later startCameraSource calls do nothing.
   */
  private CameraSource cameraSource = null;
  private CameraSourcePreview preview;
  private GraphicOverlay graphicOverlay;

  public static Intent getStartingIntent(Context context) {
    return new Intent(context, ScanActivity.class);
  }

  public static Intent getStartingIntent(Context context, int barcodeFormat) {
    return getStartingIntent(context).putExtra(EXTRA_BARCODE_FORMAT, barcodeFormat);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_live_preview);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    preview = findViewById(R.id.preview);
    graphicOverlay = findViewById(R.id.overlay);

    // The source must exist before onResume runs startCameraSource, which follows onCreate;
    // without the permission it is built later, in onRequestPermissionsResult.
    if (allPermissionsGranted()) {
      createCameraSource();
    } else {
      getRuntimePermissions();
    }
  }

  private void createCameraSource() {
    // Reuses an existing source, so a repeated permission callback does not open a second one.
    if (cameraSource == null) {
      cameraSource = new CameraSource(this, graphicOverlay);
    }
    int barcodeFormat = 0;
    if (getIntent() != null) barcodeFormat = getIntent().getIntExtra(EXTRA_BARCODE_FORMAT, 0);

    cameraSource.setMachineLearningFrameProcessor(new BarcodeScanningProcessor(
        new BarcodeScanningProcessor.OnBarcode() {
          @Override
          public void onBarcode(final String barcode) {
            // A null result is ignored and scanning goes on.
            if (barcode == null) return;
            // The first non-null barcode ends the activity, so at most one value reaches the
            // caller.
            setResult(Activity.RESULT_OK, new Intent().putExtra(RETURN_BARCODE, barcode));
            finish();
          }
        }, barcodeFormat));
  }

  /**
   * Starts or restarts the camera source, if it exists. If the camera source doesn't exist yet
   * (e.g., because onResume was called before the camera source was created), this will be called
   * again when the camera source is created.
   */
  private void startCameraSource() {
    if (cameraSource != null) {
      try {
        preview.start(cameraSource, graphicOverlay);
      } catch (IOException e) {
        Log.e(TAG, "Unable to start camera source.", e);
        // The failed source is released before the reference is dropped, so the camera is not left
        // held.
        cameraSource.release();
        cameraSource = null;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    startCameraSource();
  }

  /** Stops the camera. */
  @Override
  protected void onPause() {
    super.onPause();
    // Only the preview is stopped; the source is kept so onResume can start it again.
    preview.stop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (cameraSource != null) {
      cameraSource.release();
    }
  }

  private String[] getRequiredPermissions() {
    return new String[]{Manifest.permission.CAMERA};
  }

  private boolean allPermissionsGranted() {
    final String[] requiredPermissions = getRequiredPermissions();
    for (String permission : requiredPermissions) {
      if (!isPermissionGranted(this, permission)) {
        return false;
      }
    }
    return true;
  }

  private void getRuntimePermissions() {
    // Runtime requests exist only from API 23; on older releases nothing is requested here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(getRequiredPermissions(), PERMISSION_REQUESTS);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    Log.i(TAG, "Permission granted!");
    // Rechecks through checkSelfPermission instead of reading grantResults; if the permission was
    // denied, no source is built and the screen shows no preview.
    if (allPermissionsGranted()) {
      createCameraSource();
      // the menu was built before the source existed: build it again with the flashlight item
      invalidateOptionsMenu();
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private static boolean isPermissionGranted(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Before the source exists, no flashlight item is added, because toggling needs a source.
    if (cameraSource == null) return super.onCreateOptionsMenu(menu);
    menu.add(0, FLASH_LIGHT_SWITCH, 1, "Turn flashlight");
    // Takes the menu's first item, which is the flashlight item when nothing was added to the menu
    // before it.
    MenuItem open_witcher = menu.getItem(0);
    open_witcher.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_wb_incandescent_white_36dp));
    open_witcher.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The Up arrow finishes with RESULT_CANCELED and no barcode extra.
        setResult(Activity.RESULT_CANCELED);
        finish();
        return true;
      case ScanActivity.FLASH_LIGHT_SWITCH:
        if (cameraSource != null) cameraSource.toggleFlash();
        // After toggling, the switch breaks out and the item is still passed to the superclass.
        break;
    }
    return super.onOptionsItemSelected(item);
  }
}
