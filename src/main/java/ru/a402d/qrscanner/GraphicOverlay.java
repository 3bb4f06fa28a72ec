package ru.a402d.qrscanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view over the camera preview that the frame processors are handed to draw on. */
public class GraphicOverlay extends View {

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
