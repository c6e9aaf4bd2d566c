/*
 * A FrameLayout that hosts the banner and tells the BannerAdManager singleton to resume its
 * rotation when the container gets its first child. The removed flag defaults to true and is
 * changed only through setRemoved.
 */
package com.common.android.ads.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.platform.multiple.BannerAdManager;

/**
 * The banner's container. The banner rotation waits for its first child.
 */
public class MkAdContainer extends FrameLayout {
    private boolean removed = true;

    public MkAdContainer(Context context) {
        super(context);
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A count of 1 means the container just went from empty to one child; further children do
        // not resume the rotation again.
        if (getChildCount() == 1) {
            BannerAdManager.getInstance().resumeRotation();
        }
    }
}
