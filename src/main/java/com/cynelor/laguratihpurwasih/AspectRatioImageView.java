/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, with an optional cap taken
 * from one ancestor's size. The constructor reads the styled attributes once into final fields.
 * onMeasure starts from the offered spec sizes minus padding and may shrink them to a fraction of
 * the ancestor whose id matches parentViewId. It then derives the dimension or dimensions being
 * adjusted from the drawable's intrinsic width and height, and hands EXACTLY specs to ImageView's
 * own measuring. With no drawable, no adjust flag or no intrinsic size, the original specs pass
 * through unchanged.
 */
package com.cynelor.laguratihpurwasih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Resource id of the ancestor used for the size cap; -1 when the attribute is absent, which
     * turns the cap off.
     */
    private final int parentViewId;
    /**
     * Both ratios default to 1.0, and the cap runs only when at least one differs from 1.0, so
     * 1.0/1.0 skips the ancestor walk even when a parent id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * The two-argument constructor is the one layout inflation calls; it delegates with no default
     * style attribute.
     */
    public AspectRatioImageView(Context context,
                                AttributeSet attrs) {
        this(context,
             attrs,
             0);
    }

    public AspectRatioImageView(Context context,
                                AttributeSet attrs,
                                int defStyleAttrs) {
        super(context,
              attrs,
              defStyleAttrs);

        // The TypedArray holds values resolved from the XML attributes and the default style, and
        // must be recycled once every read is done.
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                                                               R.styleable.AspectRatioImageView,
                                                               defStyleAttrs,
                                                               0);

        // adjustFlags is a bit flag: 0x1 enables width adjustment and 0x2 height adjustment, so a
        // value of 3 enables both.
        adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjustFlags,
                                          0) & 0x1) == 0x1);
        adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjustFlags,
                                           0) & 0x2) == 0x2);

        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId,
                                                -1);

        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                                         1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                                          1.0f);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // Only the size is taken from each spec; the mode (EXACTLY, AT_MOST or UNSPECIFIED) is
        // ignored, so the offered size is treated as the available space either way.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Padding is removed so the ratios apply to the content box, and it is added back when the
        // final sizes are built.
        double measuredWidth = widthSize - horizontalPadding;
        double measuredHeight = heightSize - verticalPadding;

        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // The walk ends at the window's root, whose parent is not a View.
            View parentView = (getParent() instanceof View) ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A fixed layout width is preferred. MATCH_PARENT (-1) and WRAP_CONTENT
                        // (-2) are not positive, so those fall back to the ancestor's last
                        // measured width, which is 0 before its first measure. Example: ancestor
                        // 1000 wide, widthRatio 0.5, padding 20 gives newWidth 480.
                        int parentWidth = (parentLayoutParams.width > 0) ? parentLayoutParams.width : parentView.getMeasuredWidth();
                        double newWidth = (parentWidth * widthRatio) - horizontalPadding;

                        double newHeight;
                        if (parentLayoutParams.height > 0) {
                            newHeight = (parentLayoutParams.height * heightRatio) - verticalPadding;
                        } else {
                            newHeight = (parentView.getMeasuredHeight() * heightRatio) - verticalPadding;
                        }

                        // The cap only shrinks. A positive newWidth smaller than the spec replaces
                        // it; a zero or negative one, such as from an unmeasured ancestor, leaves
                        // the spec size.
                        if ((newWidth > 0.0d) && (measuredWidth > newWidth)) {
                            measuredWidth = newWidth;
                        }
                        if ((newHeight > 0.0d) && (measuredHeight > newHeight)) {
                            measuredHeight = newHeight;
                        }
                    }
                    // The walk stops at the first matching ancestor, even when its layout params
                    // are null and no cap was applied.
                    break;
                } else {
                    parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
                }
            }
        }

        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null) {
            // With both flags set, the drawable is scaled by the smaller factor so it fits inside
            // the box. Example: drawable 200x100 in a 600x400 box gives factors 3 and 4, ratio 3,
            // so the result is 600x300 plus padding. The +0.5 rounds to the nearest pixel.
            if (adjustWidth && adjustHeight) {
                final double denominatorWidth = imageDrawable.getIntrinsicWidth();
                final double denominatorHeight = imageDrawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so no ratio exists and the view
                // measures normally.
                if ((denominatorWidth <= 0.0) || (denominatorHeight <= 0.0)) {
                    super.onMeasure(widthMeasureSpec,
                                    heightMeasureSpec);
                } else {
                    double widthFactor = measuredWidth / denominatorWidth;
                    double heightFactor = measuredHeight / denominatorHeight;
                    double ratio = Math.min(Math.abs(widthFactor),
                                            Math.abs(heightFactor));

                    int finalWidth = (int) ((denominatorWidth * ratio) + 0.5) + horizontalPadding;
                    int finalHeight = (int) ((denominatorHeight * ratio) + 0.5) + verticalPadding;

                    // EXACTLY specs make ImageView take the computed size whatever mode the parent
                    // offered.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(finalHeight,
                                                                MeasureSpec.EXACTLY));
                }
            } else if (adjustWidth) {
                final double denominator = imageDrawable.getIntrinsicWidth();

                if (denominator <= 0.0) {
                    super.onMeasure(widthMeasureSpec,
                                    heightMeasureSpec);
                } else {
                    // Only width is adjusted here: the width spec passes through unchanged, so the
                    // ancestor cap affects only the derived height. Example: content width 300 and
                    // a 200x100 drawable give height 150 plus vertical padding.
                    int finalHeight = (int) (0.5 + measuredWidth * imageDrawable.getIntrinsicHeight() / denominator) + verticalPadding;
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(finalHeight,
                                                                MeasureSpec.EXACTLY));
                }
            } else if (adjustHeight) {
                final double denominator = imageDrawable.getIntrinsicHeight();

                if (denominator <= 0.0) {
                    super.onMeasure(widthMeasureSpec,
                                    heightMeasureSpec);
                } else {
                    // Mirror of the width case: the height spec stays as offered, and the width
                    // follows from the capped content height times the drawable's width-to-height
                    // ratio.
                    int finalWidth = (int) (0.5 + measuredHeight * imageDrawable.getIntrinsicWidth() / denominator) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth,
                                                                MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec,
                                heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec,
                            heightMeasureSpec);
        }
    }
}
