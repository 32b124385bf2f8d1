package com.telsara.music.davido;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * {@link ImageView} that sizes itself to the aspect ratio of its drawable, optionally limited to a proportion of the
 * size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs,
                              final int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray styledValues =
        context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
    // adjust is a bit mask: bit 1 enables width adjustment and bit 2 enables height
    // adjustment, so a value of 3 enables both.
    adjustWidth = ((styledValues.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    adjustHeight =
        ((styledValues.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
    // Without an ancestor id the ratios have no effect, because the ancestor search below needs
    // both an id and a ratio other than 1.
    parentViewId =
        styledValues.getResourceId(R.styleable.AspectRatioImageView_parentView,
            View.NO_ID);
    widthRatio =
        styledValues.getFloat(R.styleable.AspectRatioImageView_widthRatio,
            1.0f);
    heightRatio =
        styledValues.getFloat(R.styleable.AspectRatioImageView_heightRatio,
            1.0f);
    styledValues.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();
    // This is the content size left after padding, never below zero. An unspecified spec, as in a
    // scroll container, sets no limit, so only the ancestor below can narrow that side.
    double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY
        : Math.max(0, widthSize - paddingWidth);
    double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY
        : Math.max(0, heightSize - paddingHeight);

    // Limit the available size to a proportion of the size of the configured ancestor view
    if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // The search ends at the root, whose parent is not a view.
      ViewParent parent = getParent();
      while (parent instanceof View) {
        final View view = (View) parent;

        if (view.getId() == parentViewId) {
          final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null) {
            double w = 0;
            // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are negative, so in
            // those cases the ancestor's last measured size is used.
            if (layoutParams.width > 0) {
              w = layoutParams.width;
            }
            else {
              w = view.getMeasuredWidth();
            }
            // For example, an ancestor 400 px wide with a ratio of 0.5 and 20 px of padding gives
            // a 180 px cap.
            w *= widthRatio;
            w -= paddingWidth;

            double h = 0;
            if (layoutParams.height > 0) {
              h = layoutParams.height;
            }
            else {
              h = view.getMeasuredHeight();
            }

            h *= heightRatio;
            h -= paddingHeight;

            // The ancestor can only narrow the available size, never widen it. Non-positive
            // results are ignored.
            if (w > 0 && maxWidth > w) {
              maxWidth = w;
            }
            if (h > 0 && maxHeight > h) {
              maxHeight = h;
            }
          }
          // The search stops at the nearest ancestor with the id, even when it has no layout
          // params.
          break;
        }
        parent = view.getParent();
      }
    }

    final Drawable drawable = getDrawable();
    if (drawable != null) {
      if (adjustWidth && adjustHeight) {
        final double w = drawable.getIntrinsicWidth();
        final double h = drawable.getIntrinsicHeight();
        if (w > 0 && h > 0) {
          // ratio < 1 => shrink drawable, ratio > 1 => enlarge drawable. With no limit on either
          // side the drawable keeps its own size.
          double ratio = Math.min(maxWidth / w, maxHeight / h);
          if (Double.isInfinite(ratio)) {
            ratio = 1;
          }
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (w * ratio + 0.5) + paddingWidth,
                  MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (h * ratio + 0.5) + paddingHeight,
                  MeasureSpec.EXACTLY));
        }
        else {
          // A drawable with no intrinsic size reports -1, so default measuring is used.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (adjustWidth) {
        final double w = drawable.getIntrinsicWidth();
        if (w > 0) {
          final double h = drawable.getIntrinsicHeight();
          // The width spec is kept as given and the height follows the drawable's proportions. For
          // example, maxWidth 300 and a 200x100 drawable give a height of 150 plus padding. An
          // unlimited width is the drawable's own.
          super.onMeasure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(
                  (int) (((Double.isInfinite(maxWidth) ? w : maxWidth) * h / w) + 0.5) + paddingHeight,
                  MeasureSpec.EXACTLY));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (adjustHeight) {
        final double h = drawable.getIntrinsicHeight();
        if (h > 0) {
          final double w = drawable.getIntrinsicWidth();
          // The height spec is kept as given and the width follows the drawable's proportions. An
          // unlimited height is the drawable's own.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(
                  (int) (((Double.isInfinite(maxHeight) ? h : maxHeight) * w / h) + 0.5) + paddingWidth,
                  MeasureSpec.EXACTLY), heightMeasureSpec);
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
