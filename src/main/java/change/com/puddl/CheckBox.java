/*
 * A square check box view sized from its own smaller side: an outline when unchecked, a filled
 * square with a white tick when checked. While checked, each onDraw paints the tick up to the
 * current step and, until step reaches STEPS, advances it and schedules the next frame, so the
 * tick animates without outside help.
 */
package change.com.puddl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check box that draws its tick in steps once checked. A tap toggles it and tells the
 * OnCheckListener; setChecked only changes what is shown.
 */
public class CheckBox extends View {

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    private static final int STEPS = 10;

    private boolean check;
    /**
     * Animation position from 0 to STEPS. setChecked leaves it as it is, so the tick animates
     * again only after setStep lowers it.
     */
    private int step;
    private int bkgroundColor = Color.parseColor("#727272");
    private OnCheckListener onCheckListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!check);
                if (onCheckListener != null) {
                    onCheckListener.onCheck(check);
                }
            }
        });
    }

    public void setChecked(boolean check) {
        this.check = check;
        invalidate();
    }

    public boolean isCheck() {
        return check;
    }

    public void setOncheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    public void setStep(int step) {
        this.step = step;
        invalidate();
    }

    public void setBkgroundColor(int color) {
        bkgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // For a 100×80 view, size is 80 and line is 8, so the box spans 8 to 72 and its 8-wide
        // stroke stays inside the view.
        float size = Math.min(getWidth(), getHeight());
        float line = size / 10;
        RectF box = new RectF(line, line, size - line, size - line);
        paint.setColor(bkgroundColor);
        paint.setStrokeWidth(line);
        paint.setStyle(check ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawRect(box, paint);
        if (check) {
            // The tick grows from its left end to its right end over STEPS frames.
            float progress = (float) step / STEPS;
            float[] x = {size * 0.25f, size * 0.45f, size * 0.78f};
            float[] y = {size * 0.52f, size * 0.70f, size * 0.32f};
            paint.setColor(Color.WHITE);
            // The first stroke is full at half progress: at step 3 progress is 0.3 and first is
            // 0.6, and from step 5 first is 1.
            float first = Math.min(progress * 2, 1);
            canvas.drawLine(x[0], y[0], x[0] + (x[1] - x[0]) * first, y[0] + (y[1] - y[0]) * first, paint);
            if (progress > 0.5f) {
                // The second stroke fills over the other half: at step 7 second is 0.4, and at
                // step 10 it is 1.
                float second = (progress - 0.5f) * 2;
                canvas.drawLine(x[1], y[1], x[1] + (x[2] - x[1]) * second, y[1] + (y[2] - y[1]) * second, paint);
            }
            // Step is advanced after drawing, so the frame drawn at step 10 shows the whole tick
            // and posts no further frame.
            if (step < STEPS) {
                step++;
                postInvalidateDelayed(16);
            }
        }
    }
}
