package mobi.synotor.music.player.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sliding panel, drawing its shadow with a drawable that the caller gives.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    private static final int SHADOW_HEIGHT_DP = 4;
    private Drawable mShadowDrawable;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mShadowDrawable != null && getChildCount() > 1) {
            // the panel is the second child; the shadow lies along its top edge
            View panel = getChildAt(1);
            int height = (int) (SHADOW_HEIGHT_DP * getResources().getDisplayMetrics().density);
            mShadowDrawable.setBounds(panel.getLeft(), panel.getTop() - height, panel.getRight(), panel.getTop());
            mShadowDrawable.draw(canvas);
        }
    }
}
