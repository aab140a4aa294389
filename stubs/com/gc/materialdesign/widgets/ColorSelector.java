// Stand-in for the gc materialdesign ColorSelector, written for this project: only the members
// the app calls.
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog showing a fixed palette of colour swatches, built in code. Tapping a swatch passes its
 * colour to the listener and closes the dialog. The swatch matching the current colour (alpha
 * ignored) gets a black outline.
 */
public class ColorSelector extends Dialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final int COLUMNS = 4;
    private static final int[] PALETTE = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39,
            0xFFFFC107, 0xFFFF9800, 0xFF795548, 0xFF727272,
    };

    @SuppressWarnings("deprecation") // setBackground needs API 16; the app supports API 15.
    public ColorSelector(Context context, int currentColor, final OnColorSelectedListener listener) {
        super(context);
        setTitle("Select a color");

        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (4 * density);

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

        LinearLayout row = null;
        for (int i = 0; i < PALETTE.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            final int color = PALETTE[i];

            GradientDrawable background = new GradientDrawable();
            background.setColor(color);
            if ((color & 0xFFFFFF) == (currentColor & 0xFFFFFF)) {
                background.setStroke((int) (3 * density), Color.BLACK);
            }

            View swatch = new View(context);
            swatch.setBackgroundDrawable(background);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(color);
                    dismiss();
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        setContentView(grid);
    }
}
