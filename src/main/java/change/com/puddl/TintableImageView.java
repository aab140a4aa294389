package change.com.puddl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image takes the primary colour while the view is activated, e.g. the icon
 * of the selected drawer row.
 */
public class TintableImageView extends ImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isActivated()) {
            setColorFilter(getResources().getColor(R.color.colorPrimary));
        } else {
            clearColorFilter();
        }
    }
}
