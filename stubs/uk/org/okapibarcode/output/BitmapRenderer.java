package uk.org.okapibarcode.output;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Circle;
import uk.org.okapibarcode.graphics.Hexagon;
import uk.org.okapibarcode.graphics.Rectangle;
import uk.org.okapibarcode.graphics.TextAlignment;
import uk.org.okapibarcode.graphics.TextBox;

/**
 * Stand-in for okapibarcode's Android renderer (not served on Maven Central): draws a symbol of
 * the okapibarcode jar on an android Canvas. The canvas is filled with the paper colour, then the
 * symbol's rectangles, texts, hexagons and target circles are drawn in the ink colour, scaled by
 * magnification, inside the symbol's quiet zones, and moved down by offsetY pixels.
 */
public class BitmapRenderer {

    private final Canvas canvas;
    private final int offsetY;
    private final double magnification;
    private final int paperColor;
    private final int inkColor;

    public BitmapRenderer(Canvas canvas, int offsetY, double magnification, int paperColor, int inkColor) {
        this.canvas = canvas;
        this.offsetY = offsetY;
        this.magnification = magnification;
        this.paperColor = paperColor;
        this.inkColor = inkColor;
    }

    public void render(Symbol symbol) {
        double m = magnification;
        double left = symbol.getQuietZoneHorizontal() * m;
        double top = symbol.getQuietZoneVertical() * m + offsetY;
        Paint ink = new Paint();
        ink.setColor(inkColor);
        ink.setStyle(Paint.Style.FILL);
        Paint paper = new Paint(ink);
        paper.setColor(paperColor);

        canvas.drawColor(paperColor);
        for (Rectangle r : symbol.getRectangles()) {
            canvas.drawRect((float) (left + r.x * m), (float) (top + r.y * m),
                    (float) (left + (r.x + r.width) * m), (float) (top + (r.y + r.height) * m), ink);
        }
        ink.setTextSize((float) (symbol.getFontSize() * m));
        for (TextBox t : symbol.getTexts()) {
            float x = (float) (left + t.x * m);
            if (t.alignment == TextAlignment.CENTER) {
                ink.setTextAlign(Paint.Align.CENTER);
                x += (float) (t.width * m / 2);
            } else if (t.alignment == TextAlignment.RIGHT) {
                ink.setTextAlign(Paint.Align.RIGHT);
                x += (float) (t.width * m);
            } else {
                ink.setTextAlign(Paint.Align.LEFT);
            }
            canvas.drawText(t.text, x, (float) (top + t.y * m), ink);
        }
        for (Hexagon h : symbol.getHexagons()) {
            Path path = new Path();
            path.moveTo((float) (left + h.getX(0) * m), (float) (top + h.getY(0) * m));
            for (int i = 1; i < 6; i++) {
                path.lineTo((float) (left + h.getX(i) * m), (float) (top + h.getY(i) * m));
            }
            path.close();
            canvas.drawPath(path, ink);
        }
        // target rings: the circles alternate ink and paper from the outside in
        int i = 0;
        for (Circle c : symbol.getTarget()) {
            canvas.drawCircle((float) (left + c.centreX * m), (float) (top + c.centreY * m),
                    (float) (c.radius * m), (i++ % 2 == 0) ? ink : paper);
        }
    }
}
