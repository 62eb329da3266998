/*
 * Animates a view's layout height linearly from startHeight by addHeight, rewriting the layout
 * params on each animation frame.
 */
package com.zennolor.audioconnect.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * ビューのリサイズアニメーションを実行する
 */
public class ResizeAnimation extends Animation {
    int startHeight;
    final int addHeight;
    View view;

    /**
     *
     * @param view 変化させるView
     * @param addHeight 加算する高さ
     * @param startHeight 開始時の高さ
     */
    public ResizeAnimation (View view, int addHeight, int startHeight){
        this.view = view;
        this.addHeight = addHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // アニメーション中の高さを計算する
        int newHeight =(int) (startHeight + addHeight * interpolatedTime);
        // The height at fraction t is startHeight + addHeight * t, truncated to int. For example,
        // 100 + 50 * 0.5 gives 125, and a negative addHeight shrinks the view.
        view.getLayoutParams().height = newHeight;
        // Viewの再レイアウト
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
