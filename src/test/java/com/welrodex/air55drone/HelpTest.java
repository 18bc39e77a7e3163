/*
 * Drives the help carousel with simulated finger swipes and checks the how-to dialog's pager, both
 * against the four picture resources in PICTURES. settle advances the main looper in 16 ms frames
 * until the carousel stops. swipe feeds a slow drag into the RecyclerView and then settles.
 * centred and picture read which adapter item sits under the middle and which drawable resource it
 * was created from.
 */
package com.welrodex.air55drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.welrodex.dialog.RxHelpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The help pictures: HelpActivity's carousel and the how-to dialog on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * The expected order: carousel position i and dialog page i must both show PICTURES[i].
     */
    private static final int[] PICTURES = {R.mipmap.help1, R.mipmap.help2, R.mipmap.help3, R.mipmap.help4};

    /** Lets the main looper's clock run until the carousel stands still (bounded). */
    private static void settle(RecyclerView rv) {
        // At most 300 frames of 16 ms, about 4.8 seconds of looper time, so a carousel that never
        // settles ends the loop instead of hanging; the method then returns quietly.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Scroll state alone is not enough here: the loop also waits for the layout manager's
            // getScrollToCentre to read 0.
            if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && ((CarouselLayoutManager) rv.getLayoutManager()).getScrollToCentre() == 0) {
                return;
            }
        }
    }

    /** A finger dragging dx pixels to the left across the middle, held still before lifting. */
    private static void swipe(RecyclerView rv, int dx) {
        float y = rv.getHeight() / 2f;
        // The drag starts half of dx right of centre and ends half of dx left of it, so it is
        // symmetric about the middle. For dx 300 on a 1000 px wide view it runs from x 650 to x
        // 350.
        float x = rv.getWidth() / 2f + dx / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each covering another tenth of dx.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - dx * i / 10f, y, 0));
        }
        // The tenth move came at t+200, so this one repeats the final spot 800 ms later. The lift
        // then carries next to no fling speed, and the drag distance decides where the carousel
        // snaps.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1001, MotionEvent.ACTION_UP, x - dx, y, 0));
        settle(rv);
    }

    private static View centred(RecyclerView rv) {
        return rv.findChildViewUnder(rv.getWidth() / 2f, rv.getHeight() / 2f);
    }

    private static int picture(View item) {
        return shadowOf(((ImageView) item.findViewById(R.id.help_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void helpShowsTheFourPicturesOneAfterAnotherAndBackCloses() throws Exception {
        // HelpActivity binds MessageService; CameraLink hands it over (the module itself stays off).
        try (CameraLink link = new CameraLink(false, false)) {
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().visible().get();
            RecyclerView rv = (RecyclerView) help.findViewById(R.id.help_recycle);
            settle(rv);
            View item = centred(rv);
            // The width is read once from the first centred item and reused for every swipe.
            int width = item.getWidth();
            for (int i = 0; i < PICTURES.length; i++) {
                item = centred(rv);
                assertEquals(i, rv.getChildAdapterPosition(item));
                assertEquals(PICTURES[i], picture(item));
                // Three quarters of an item width is dragged each time. The fourth swipe starts
                // from the last picture.
                swipe(rv, width * 3 / 4);
            }
            // After four swipes the centre is still position 3, so the swipe past the last picture
            // did not move beyond it.
            assertEquals(3, rv.getChildAdapterPosition(centred(rv)));

            help.findViewById(R.id.help_back).performClick();
            assertTrue(help.isFinishing());
        }
    }

    @Test
    public void howToShowsTheFourHelpPicturesAndCloses() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.how_to_btn).performClick();
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo instanceof RxHelpDialog);
        ArrayList<View> found = new ArrayList<View>();
        // The close control is found by its content description "close", not by an id.
        howTo.getWindow().getDecorView().findViewsWithText(found, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ViewPager pager = findPager(howTo.getWindow().getDecorView());
        assertEquals(PICTURES.length, pager.getAdapter().getCount());
        for (int i = 0; i < PICTURES.length; i++) {
            // instantiateItem is called directly, so every page is built, not only those the pager
            // has laid out.
            ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(PICTURES[i], shadowOf(page.getDrawable()).getCreatedFromResId());
        }
        // Clicks the first match; the test needs the dialog to hold at least one view described as
        // close.
        found.get(0).performClick();
        assertFalse(howTo.isShowing());
    }

    /**
     * Depth-first search of the view tree. It returns the first ViewPager met, or null when the
     * tree has none.
     */
    private static ViewPager findPager(View v) {
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ViewPager p = findPager(g.getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
