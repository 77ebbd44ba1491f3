package com.calvalin.ezhabit;

import android.support.v4.view.ViewPager;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A finger's swipe on a pager (the host's part), and the frames that let its scroll settle. */
final class Swipe {
    private Swipe() {
    }

    static void swipe(ViewPager pager, boolean back) {
        drag(pager, back ? 0.7f : -0.7f);
        settle(pager);
    }

    /** A swipe whose finger comes back and drags the pager to the middle before it settles. */
    static void swipeAndReturn(ViewPager pager, boolean back) {
        drag(pager, back ? 0.7f : -0.7f);
        drag(pager, back ? -0.7f : 0.7f);
        settle(pager);
    }

    private static void drag(ViewPager pager, float widths) {
        pager.beginFakeDrag();
        pager.fakeDragBy(widths * pager.getWidth());
        pager.endFakeDrag();
    }

    static void settle(ViewPager pager) {
        for (int i = 0; i < 50; i++) { // the scroller moves on each frame
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }
}
