/*
 * Robolectric tests that measure an AspectRatioImageView showing a 200 by 100 drawable and check
 * its size under three attribute sets: both axes adjusted, height following a width capped by an
 * ancestor found by id, and that ancestor id absent from the window.
 */
package com.cynelor.laguratihpurwasih;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Used twice: under the recycler parent the cap applies, and inside an activity without that
     * id it does not.
     */
    private static final AttributeSet HALF_OF_RECYCLER = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjustFlags, "1")
            .addAttribute(R.attr.parentViewId, "@com.cynelor.laguratihpurwasih:id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5").build();

    /**
     * Builds a new parent and view for each call and measures from the parent down, so the view
     * has its ancestor during measure.
     */
    private static AspectRatioImageView measure(AttributeSet attrs, int parentWidth) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent carries the id HALF_OF_RECYCLER names, so it is the ancestor the cap is taken
        // from.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, parentWidth));
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs);
        view.setImageDrawable(drawable());
        parent.addView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
        parent.measure(spec, spec);
        return view;
    }

    private static ShapeDrawable drawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 drawable, so each expected height is half the width it follows.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    @Test
    public void bothAxesFollowTheDrawablesAspectRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustFlags, "3").build();
        AspectRatioImageView view = measure(attrs, 300);
        assertEquals(300, view.getMeasuredWidth());
        // Height 300 * 100 / 200 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightFollowsWidthCappedByTheNamedAncestor() {
        AspectRatioImageView view = measure(HALF_OF_RECYCLER, 400);
        // The width spec passes through; the height follows the capped width, 400 * 0.5 = 200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdMissingFromTheWindowCapsNothing() {
        // The view is the activity's whole content, so no view with the recycler id is in the
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, HALF_OF_RECYCLER);
        view.setImageDrawable(drawable());
        activity.setContentView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        assertEquals(400, view.getMeasuredWidth());
        // Uncapped, the height follows the full width: 400 * 100 / 200 = 200.
        assertEquals(200, view.getMeasuredHeight());
    }
}
