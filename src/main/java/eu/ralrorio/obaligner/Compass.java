/*
 * Draws a square, centred, white cross with tick marks and a gradient-filled dot that marks an
 * azimuth/elevation pair on it. The cross sits inside the largest square that fits the view, inset
 * by a margin of one fortieth of the side. setPosition stores the two angles and calls invalidate,
 * so onDraw runs again and moves the dot.
 */
package eu.ralrorio.obaligner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Compass extends ImageView {

    private float azimuth;
    private float elevation;

    public Compass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The drawing area is the largest centred square, so x1 and y1 also absorb the extra space
        // on the longer side of the view.
        int side = Math.min(getWidth(), getHeight());
        int margin = side / 40;
        int x1 = (getWidth() - side) / 2 + margin;
        int y1 = (getHeight() - side) / 2 + margin;
        // side / 160 is integer division before the float conversion, so a 400 px side gives 2,
        // and the floor below lifts it to 3.
        float strokeWidth = side / 160;
        if (strokeWidth < 3)
            strokeWidth = 3;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);

        // The two axes run through the view centre, shifted one pixel up and left, from margin to
        // margin.
        canvas.drawLine(x1, getHeight() / 2 - 1, getWidth() - x1, getHeight() / 2 - 1, paint);
        canvas.drawLine(getWidth() / 2 - 1, y1, getWidth() / 2 - 1, getHeight() - y1, paint);

        // Tick marks use half the axis stroke and sit at both ends and at the quarter points of
        // each axis. Horizontal ticks are side / 30 tall, and vertical ticks are getHeight() / 30
        // wide.
        paint.setStrokeWidth(strokeWidth / 2);
        canvas.drawLine(x1, getHeight() / 2 - 1 - (side / 30), x1, getHeight() / 2 - 1 + (side / 30), paint);
        canvas.drawLine((getWidth() - x1 * 2) / 4 + x1, getHeight() / 2 - 1 - (side / 30), (getWidth() - x1 * 2) / 4 + x1, getHeight() / 2 - 1 + (side / 30), paint);
        canvas.drawLine((getWidth() - x1 * 2) / 4 * 3 + x1, getHeight() / 2 - 1 - (side / 30), (getWidth() - x1 * 2) / 4 * 3 + x1, getHeight() / 2 - 1 + (side / 30), paint);
        canvas.drawLine(getWidth() - x1, getHeight() / 2 - 1 - (side / 30), getWidth() - x1, getHeight() / 2 - 1 + (side / 30), paint);
        canvas.drawLine(getWidth() / 2 - 1 - (getHeight() / 30), y1, getWidth() / 2 - 1 + (getHeight() / 30), y1, paint);
        canvas.drawLine(getWidth() / 2 - 1 - (getHeight() / 30), (getHeight() - y1 * 2) / 4 + y1, getWidth() / 2 - 1 + (getHeight() / 30), (getHeight() - y1 * 2) / 4 + y1, paint);
        canvas.drawLine(getWidth() / 2 - 1 - (getHeight() / 30), (getHeight() - y1 * 2) / 4 * 3 + y1, getWidth() / 2 - 1 + (getHeight() / 30), (getHeight() - y1 * 2) / 4 * 3 + y1, paint);
        canvas.drawLine(getWidth() / 2 - 1 - (getHeight() / 30), getHeight() - y1, getWidth() / 2 - 1 + (getHeight() / 30), getHeight() - y1, paint);

        // Map azimuth (-PI..PI) onto the horizontal axis and elevation (0..PI) onto the vertical axis
        float x = (float) (x1 + (getWidth() - x1 * 2) / (2 * Math.PI) * (Math.PI - azimuth));
        // For a 400x600 view, x1 = 10 and y1 = 110. Azimuth 0 gives x = 10 + 380 / (2π) · π = 200,
        // the centre, and azimuth π gives the left end at 10. Elevation π/2 gives y = 110 + 380 /
        // π · π/2 = 300.
        float y = (float) (y1 + (getHeight() - y1 * 2) / (Math.PI) * (elevation));
        int[] color = {Color.parseColor("#F1E890"), Color.parseColor("#9fFFFFE0")};
        // The gradient radius is fixed at 15 px while the dot radius is the margin, so on larger
        // views CLAMP fills the dot's outer ring with the edge colour.
        paint.setShader(new RadialGradient(x, y, 15, color[0], color[1], Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, margin, paint);
    }

    /**
     * Angles are in radians. invalidate only schedules the redraw, so several calls before the
     * next frame draw once, with the last values.
     */
    public void setPosition(float azimuth, float elevation) {
        this.azimuth = azimuth;
        this.elevation = elevation;
        invalidate();
    }
}
