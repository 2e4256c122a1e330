package com.cynelor.laguratihpurwasih;

import static org.junit.Assert.assertEquals;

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
    private static AspectRatioImageView measure(AttributeSet attrs, int parentWidth) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, parentWidth));
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        parent.addView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
        parent.measure(spec, spec);
        return view;
    }

    @Test
    public void bothAxesFollowTheDrawablesAspectRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustFlags, "3").build();
        AspectRatioImageView view = measure(attrs, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightFollowsWidthCappedByTheNamedAncestor() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustFlags, "1")
                .addAttribute(R.attr.parentViewId, "@com.cynelor.laguratihpurwasih:id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = measure(attrs, 400);
        // The width spec passes through; the height follows the capped width, 400 * 0.5 = 200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
