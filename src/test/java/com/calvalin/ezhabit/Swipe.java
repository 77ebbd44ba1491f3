package com.calvalin.ezhabit;

import android.support.v4.view.ViewPager;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A finger's swipe on a pager (the host's part), and the frames that let its scroll settle. */
final class Swipe {
    private Swipe() {
    }

    static void swipe(ViewPager pager, boolean back) {
        pager.beginFakeDrag();
        pager.fakeDragBy((back ? 0.7f : -0.7f) * pager.getWidth());
        pager.endFakeDrag();
        settle(pager);
    }

    static void settle(ViewPager pager) {
        for (int i = 0; i < 50; i++) { // the scroller moves on each frame
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }
}
