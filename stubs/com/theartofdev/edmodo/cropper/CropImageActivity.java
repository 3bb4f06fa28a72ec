/* STUB (replaces a library that is not served): the image cropper's crop screen; see the class comment. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.a402d.paperang.R;

/**
 * Replacement for the image cropper library's crop screen (not served): shows the picture with the
 * crop rectangle, whose four edges are set with sliders in percent of the picture, and returns the
 * Uri of a cropped PNG copy in the cache folder.
 */
public class CropImageActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private static final int PREVIEW_MAX = 1024;

    private Uri source;
    private Bitmap preview;
    private int cornerColor;
    private ImageView imageView;
    private SeekBar left, top, right, bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        source = getIntent().getData();
        cornerColor = getIntent().getIntExtra(CropImage.EXTRA_CORNER_COLOR, Color.BLUE);
        imageView = findViewById(R.id.cropImageView);
        left = findViewById(R.id.cropLeft);
        top = findViewById(R.id.cropTop);
        right = findViewById(R.id.cropRight);
        bottom = findViewById(R.id.cropBottom);
        for (SeekBar s : new SeekBar[]{left, top, right, bottom}) s.setOnSeekBarChangeListener(this);
        findViewById(R.id.cropImageDone).setOnClickListener(v -> crop());
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(o);
            o.inJustDecodeBounds = false;
            while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize + 1) >= PREVIEW_MAX) o.inSampleSize++;
            preview = decode(o);
            showRectangle();
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private Bitmap decode(BitmapFactory.Options o) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    /** The crop rectangle in a picture of the given size; at least one pixel each way. */
    private Rect rectangle(int w, int h) {
        int l = Math.min(left.getProgress(), right.getProgress()) * w / 100;
        int r = Math.max(left.getProgress(), right.getProgress()) * w / 100;
        int t = Math.min(top.getProgress(), bottom.getProgress()) * h / 100;
        int b = Math.max(top.getProgress(), bottom.getProgress()) * h / 100;
        return new Rect(Math.min(l, w - 1), Math.min(t, h - 1), Math.max(r, Math.min(l, w - 1) + 1), Math.max(b, Math.min(t, h - 1) + 1));
    }

    private void showRectangle() {
        Bitmap shown = preview.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(shown);
        Rect r = rectangle(shown.getWidth(), shown.getHeight());
        Paint shade = new Paint();
        shade.setColor(0x80000000);
        canvas.drawRect(0, 0, shown.getWidth(), r.top, shade);
        canvas.drawRect(0, r.bottom, shown.getWidth(), shown.getHeight(), shade);
        canvas.drawRect(0, r.top, r.left, r.bottom, shade);
        canvas.drawRect(r.right, r.top, shown.getWidth(), r.bottom, shade);
        Paint line = new Paint();
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.WHITE);
        canvas.drawRect(r, line);
        line.setColor(cornerColor | 0xFF000000);
        line.setStrokeWidth(4);
        int c = Math.max(4, Math.min(r.width(), r.height()) / 8);
        canvas.drawLine(r.left, r.top, r.left + c, r.top, line);
        canvas.drawLine(r.left, r.top, r.left, r.top + c, line);
        canvas.drawLine(r.right, r.top, r.right - c, r.top, line);
        canvas.drawLine(r.right, r.top, r.right, r.top + c, line);
        canvas.drawLine(r.left, r.bottom, r.left + c, r.bottom, line);
        canvas.drawLine(r.left, r.bottom, r.left, r.bottom - c, line);
        canvas.drawLine(r.right, r.bottom, r.right - c, r.bottom, line);
        canvas.drawLine(r.right, r.bottom, r.right, r.bottom - c, line);
        imageView.setImageBitmap(shown);
    }

    private void crop() {
        try {
            Bitmap full = decode(new BitmapFactory.Options());
            Rect r = rectangle(full.getWidth(), full.getHeight());
            Bitmap cropped = Bitmap.createBitmap(full, r.left, r.top, r.width(), r.height());
            File out = new File(getCacheDir(), "cropped.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (IOException e) {
            // When decoding or writing fails, the activity gives RESULT_CANCELED here, whereas the
            // library's crop screen reports errors with its own error result code.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (preview != null) showRectangle();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
