/*
 * Makes one view VISIBLE the moment an animation starts, so a view left hidden beforehand shows
 * for the whole run. The end and repeat callbacks do nothing.
 */
package mobi.synotor.music.player.ui.widgets;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the view as its animation starts.
 */
public class ViewAppearAnimationListener implements Animation.AnimationListener {

    private final View mView;

    public ViewAppearAnimationListener(View view) {
        mView = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
