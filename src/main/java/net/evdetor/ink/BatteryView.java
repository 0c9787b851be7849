/*
 * Draws a battery icon in code: a rounded outline with a small terminal on the right, a fill from
 * left to right in proportion to the charge level, and a white bolt with a black edge while
 * charging. Callers drive it through setState, which repaints only when the level or the charging
 * flag changes. onDraw works out all geometry again on each pass from the current size and screen
 * density, reusing the same rect and path objects.
 */
package net.evdetor.ink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// 电池图标：自绘；通过 setState(电量%, 是否充电) 驱动刷新
public class BatteryView extends View {
    /**
     * A value of -1 means no level is known, and onDraw skips the fill for any negative value.
     */
    private int percent = -1;
    private boolean charging = false;

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bolt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boltEdge = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These are reused on every draw, so onDraw allocates no geometry objects.
     */
    private final RectF body = new RectF();
    private final RectF inner = new RectF();
    private final Path boltPath = new Path();

    public BatteryView(Context context) { this(context, null); }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;

        stroke.setColor(Color.BLACK);
        stroke.setStyle(Paint.Style.STROKE);
        // The width is in pixels and scales with density, so 2 dp becomes 6 px at density 3.
        stroke.setStrokeWidth(2f * d);

        fill.setColor(Color.BLACK);

        // 充电闪电：白色填充 + 黑色描边
        bolt.setColor(Color.WHITE);

        boltEdge.setColor(Color.BLACK);
        boltEdge.setStyle(Paint.Style.STROKE);
        boltEdge.setStrokeWidth(1.5f * d);
        boltEdge.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Repainting only on a real change means a repeated identical reading costs no redraw.
     */
    public void setState(int percent, boolean charging) {
        if (percent != this.percent || charging != this.charging) {
            this.percent = percent;
            this.charging = charging;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float d = getResources().getDisplayMetrics().density;

        float nub = 3f * d;            // 极头宽度
        // A stroke is centred on its path, so insetting the outline by half its width keeps the
        // whole line inside the view.
        float half = stroke.getStrokeWidth() / 2f;
        // The body stops nub pixels short of the right edge, leaving room for the terminal drawn
        // next.
        body.set(half, half, w - nub - half, h - half);
        canvas.drawRoundRect(body, 3f * d, 3f * d, stroke);

        // 极头
        canvas.drawRect(w - nub, h * 0.3f, w, h * 0.7f, fill);

        // 电量填充（有百分比时）
        if (percent >= 0) {
            float pad = half + 2f * d;
            inner.set(body.left + pad, body.top + pad, body.right - pad, body.bottom - pad);
            // The percent is clamped to 0..100, so 150 draws a full bar, and at 25% an inner width
            // of 40 px gives a 10 px fill.
            float fillW = inner.width() * Math.max(0, Math.min(100, percent)) / 100f;
            canvas.drawRect(inner.left, inner.top, inner.left + fillW, inner.bottom, fill);
        }

        // 充电闪电
        if (charging) {
            float cx = body.centerX();
            float cy = body.centerY();
            // The bolt is 62% of the body height, and its width is 55% of that, so it keeps its
            // shape when the view is resized.
            float bh = body.height() * 0.62f;
            float bw = bh * 0.55f;
            boltPath.reset();
            boltPath.moveTo(cx + bw * 0.15f, cy - bh / 2f);
            boltPath.lineTo(cx - bw / 2f, cy + bh * 0.08f);
            boltPath.lineTo(cx - bw * 0.02f, cy + bh * 0.08f);
            boltPath.lineTo(cx - bw * 0.15f, cy + bh / 2f);
            boltPath.lineTo(cx + bw / 2f, cy - bh * 0.08f);
            boltPath.lineTo(cx + bw * 0.02f, cy - bh * 0.08f);
            boltPath.close();
            // The fill is drawn before the edge so that the black outline sits on top of the white
            // interior.
            canvas.drawPath(boltPath, bolt);
            canvas.drawPath(boltPath, boltEdge);
        }
    }
}
