/*
 * Sizes an ImageView to follow its drawable's aspect ratio, optionally capped by a fraction of an
 * ancestor view's size. The constructor reads the adjust flags, reference view id and two ratios
 * from XML once. onMeasure then caps the space left after padding, and sets the width, the height
 * or both from the drawable's intrinsic size before handing exact specs to ImageView's own
 * measuring.
 */
package com.TelviMex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 and bit 2 of the adjust attribute; a value of 3 sets both, which fits the
     * drawable inside the available box.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int referenceViewId;
    /**
     * Fractions of the reference view's size used as caps; both default to 1.0, and while both
     * stay 1.0 no cap is applied even with a reference id set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no reference view, so the ancestor search in onMeasure is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        // Spec sizes minus padding give the space for the image content, kept as doubles so the
        // ratio math keeps fractions until the final rounding.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        if((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent parent = this.getParent();
            while(parent instanceof View) {
                View view = (View) parent;
                if(view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if(params != null) {
                        // A fixed positive layout width wins; match_parent or wrap_content
                        // (negative values) fall back to the last measured width. Example: width
                        // 400, widthRatio 0.5 and padding 20 give a limit of 180.
                        double referenceWidth = (params.width > 0 ? params.width : view.getMeasuredWidth());
                        double limitWidth = (referenceWidth * widthRatio) - paddingHorizontal;
                        double limitHeight = (params.height > 0 ? (params.height * heightRatio) - paddingVertical : (view.getMeasuredHeight() * heightRatio) - paddingVertical);

                        // The cap only ever lowers the space, and only when positive, so a
                        // reference not yet measured (size 0) leaves the spec size in force.
                        if((limitWidth > 0) && (availableWidth > limitWidth)) {
                            availableWidth = limitWidth;
                        }
                        if((limitHeight > 0) && (availableHeight > limitHeight)) {
                            availableHeight = limitHeight;
                        }
                    }
                    // The walk stops at the nearest ancestor with the id, even one without layout
                    // params; if none has it, the loop ends at the root and the space is
                    // unchanged.
                    break;
                }
                else {
                    parent = view.getParent();
                }
            }
        }

        Drawable image = getDrawable();
        if(image != null) {
            if(heightFromWidth && widthFromHeight) {
                double intrinsicWidth = image.getIntrinsicWidth();
                double intrinsicHeight = image.getIntrinsicHeight();

                // A drawable with no intrinsic size falls back to the normal measurement.
                if((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // The smaller scale keeps both sides inside the space. Example: space 300x200
                    // and a 100x50 drawable give scales 3 and 4, so 3, measuring 300x150 plus
                    // padding.
                    double scale = Math.min(Math.abs(availableWidth/intrinsicWidth), Math.abs(availableHeight/intrinsicHeight));
                    int measuredWidth = ((int)((intrinsicWidth * scale) + 0.5)) + paddingHorizontal;
                    int measuredHeight = ((int)((intrinsicHeight * scale) + 0.5)) + paddingVertical;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(heightFromWidth) {
                double intrinsicWidth = image.getIntrinsicWidth();

                if(intrinsicWidth > 0) {
                    double intrinsicHeight = image.getIntrinsicHeight();
                    // Height follows width through the drawable's ratio, rounded to nearest: width
                    // 200 and a 400x300 drawable give 150 plus vertical padding; the width spec
                    // passes through unchanged.
                    int measuredHeight = ((int)(((availableWidth * intrinsicHeight)/intrinsicWidth) + 0.5)) + paddingVertical;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(widthFromHeight) {
                double intrinsicHeight = image.getIntrinsicHeight();

                if(intrinsicHeight > 0) {
                    double intrinsicWidth = image.getIntrinsicWidth();
                    // Mirror of the branch above: width follows height, and the height spec passes
                    // through.
                    int measuredWidth = ((int)(((availableHeight * intrinsicWidth)/intrinsicHeight) + 0.5)) + paddingHorizontal;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
