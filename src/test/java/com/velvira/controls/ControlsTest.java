/*
 * Tests three custom views. LoadingIndicatorView's dots change alpha as the main looper clock
 * moves on, and the whole view fades out after stop. TWebView calls its content listener on
 * invalidate only once the web view reports a content height; the test supplies that height
 * through the ShadowSizedWebView shadow registered in @Config. DotView has a grey shape background
 * at half alpha, and its outline's corner radius matches the size it was given.
 */
package com.velvira.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.velvira.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlsTest.ShadowSizedWebView.class)
public class ControlsTest {

    /** ShadowWebView's provider reports no content; this one reports the height a test sets. */
    @Implements(WebView.class)
    public static class ShadowSizedWebView extends ShadowWebView {
        /**
         * Starts at 0, so the web view reports no content until a test sets a height.
         */
        int contentHeight;

        @Implementation
        protected int getContentHeight() {
            return contentHeight;
        }
    }

    /**
     * Inflates the scan layout with no parent, which is enough to reach its child views.
     */
    private View inflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return LayoutInflater.from(activity).inflate(R.layout.activity_scan, null);
    }

    @Test
    public void loadingIndicatorStepsDotsWhileRunningAndHidesOnStop() {
        LoadingIndicatorView loading = inflate().findViewById(R.id.loading);
        loading.start();
        // start shows the whole indicator.
        assertEquals(1f, loading.getAlpha(), 0f);
        assertEquals(1f, loading.dots.get(0).getAlpha(), 0f);
        assertEquals(0.625f, loading.dots.get(9).getAlpha(), 0f);
        assertEquals(0.5f, loading.dots.get(1).getAlpha(), 0f);

        // One 50 ms step moves full alpha from dot 0 to dot 1; dot 0 drops to 0.875 and dot 9 to
        // 0.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1f, loading.dots.get(1).getAlpha(), 0f);
        assertEquals(0.875f, loading.dots.get(0).getAlpha(), 0f);
        assertEquals(0.5f, loading.dots.get(9).getAlpha(), 0f);

        loading.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 500 ms after stop the view is fully faded, while the dots keep alphas rather than all
        // resetting to one value.
        assertEquals(0f, loading.getAlpha(), 0f);
        assertEquals(1f, loading.dots.get(1).getAlpha(), 0f);
        assertEquals(0.5f, loading.dots.get(2).getAlpha(), 0f);
    }

    @Test
    public void webViewCallsListenerOnceContentHasHeight() {
        TWebView web = inflate().findViewById(R.id.more_info);
        final int[] calls = new int[1];
        web.setLoadContentListener(new ContentLoadListener() {
            public void onContentLoaded() { calls[0]++; }
        });
        web.invalidate();
        // With a content height of 0, invalidate does not call the listener.
        assertEquals(0, calls[0]);

        ((ShadowSizedWebView) shadowOf(web)).contentHeight = 300;
        web.invalidate();
        // A height of 300 makes the next invalidate call the listener, once.
        assertEquals(1, calls[0]);
    }

    @Test
    public void dotViewHasGreyRoundedBackground() {
        // Built without setup; the view only needs a context.
        DotView dot = new DotView(Robolectric.buildActivity(Activity.class).get(), 7f);
        ShapeDrawable background = (ShapeDrawable) dot.getBackground();
        // Grey 204, 204, 204, and the dot starts at half alpha.
        assertEquals(Color.rgb(204, 204, 204), background.getPaint().getColor());
        assertEquals(0.5f, dot.getAlpha(), 0f);

        // Bounds 14 wide and 35 high.
        background.setBounds(0, 0, 14, 35);
        Outline outline = new Outline();
        background.getOutline(outline);
        // A 7 px radius, the size the dot was created with; the outline can clip, as a rounded
        // rectangle can.
        assertEquals(7f, outline.getRadius(), 0f);
        assertTrue(outline.canClip());
    }
}
