/*
 * Measures an AspectRatioImageView showing the 400x300 playlist artwork under Robolectric and
 * checks its size for each adjust mode, and that the width ratio changes the result only when the
 * view sits inside the view named as its reference.
 */
package com.TelviMex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int EXACTLY = MeasureSpec.EXACTLY;

    /** A view with the 400x300 artwork, measured in w x h; returns its measured size. */
    private static String measure(String adjust, String widthRatio, FrameLayout reference, int w, int h) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
                        .addAttribute(R.attr.widthRatio, widthRatio)
                        .addAttribute(R.attr.referenceView, "@+id/artwork").build());
        view.setImageResource(R.drawable.playlist_artwork);
        // A null reference leaves the view without a parent.
        if(reference != null) {
            reference.addView(view);
        }
        // Width is exact and height only an upper bound, so h caps the size the view may choose.
        view.measure(MeasureSpec.makeMeasureSpec(w, EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresFromDrawableAspectRatio() {
        // Height from width: 300 wide gives 300 * 3/4 = 225. Width from height: a 150 cap gives
        // 150 * 4/3 = 200.
        assertEquals("300x225", measure("heightFromWidth", "1", null, 300, 1000));
        assertEquals("200x150", measure("widthFromHeight", "1", null, 300, 150));
        // With both modes and a 300 cap, height from width fits, so the result is 300x225 again.
        assertEquals("300x225", measure("heightFromWidth|widthFromHeight", "1", null, 300, 300));
    }

    @Test
    public void referenceViewCapsTheAvailableSize() {
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.artwork);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Inside the reference the expected height 150 equals 3/4 of 200, which is the 0.5 ratio
        // times 400, while the width stays at its exact 400.
        assertEquals("400x150", measure("heightFromWidth", "0.5", reference, 400, 1000));
        // a view outside the reference is not capped
        assertEquals("400x300", measure("heightFromWidth", "0.5", null, 400, 1000));
        // nor is one whose window holds no reference
        ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout other = new FrameLayout(window.get());
        window.get().setContentView(other);
        assertEquals("400x300", measure("heightFromWidth", "0.5", other, 400, 1000));
        window.destroy();
    }
}
