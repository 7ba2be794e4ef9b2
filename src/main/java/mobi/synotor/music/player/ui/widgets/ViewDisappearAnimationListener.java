/*
 * Sets one view INVISIBLE when its animation ends, so it stays on screen for the whole run and
 * afterwards keeps its layout space. The start and repeat callbacks do nothing.
 */
package mobi.synotor.music.player.ui.widgets;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view when its animation ends.
 */
public class ViewDisappearAnimationListener implements Animation.AnimationListener {

    private final View mView;

    public ViewDisappearAnimationListener(View view) {
        mView = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
