/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while filling the width, the
 * height, or the largest box that fits both. The constructor reads a flag bitmask, an optional
 * ancestor ID and two scale factors once; every onMeasure pass then uses them. When the ancestor
 * ID is set and a factor differs from 1.0, the available space is first capped to a fraction of
 * that ancestor's size. The result goes to ImageView's onMeasure as EXACTLY specs, or the incoming
 * specs pass through unchanged when no branch applies.
 */
package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  /**
   * Multipliers on the ancestor's width and height, both defaulting to 1.0. When both stay at 1.0,
   * the ancestor lookup is skipped.
   */
  private final double widthFactor;
  private final double heightFactor;
  private final boolean matchWidth;
  private final boolean matchHeight;
  /**
   * ID of the ancestor to measure against. It is -1 when the attribute is absent, which also
   * disables the lookup.
   */
  private final int parentId;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    final TypedArray attributes = context.obtainStyledAttributes(attrs, Attrs.Styleable.AspectRatioImageView, defStyleAttr, 0);
    // Attribute 0 is a bitmask: bit 1 means fit to width and bit 2 means fit to height. A value of
    // 3 sets both and selects the fit-inside branch in onMeasure.
    this.matchWidth = (attributes.getInt(0, 0) & 0x01) == 0x01;
    this.matchHeight = (attributes.getInt(0, 0) & 0x02) == 0x02;
    this.parentId = attributes.getResourceId(1, -1);
    this.widthFactor = attributes.getFloat(2, 1.0f);
    this.heightFactor = attributes.getFloat(3, 1.0f);

    // The TypedArray is recycled only after every value has been copied into the final fields
    // above.
    attributes.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

    @SuppressWarnings("unused")
    final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    @SuppressWarnings("unused")
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    @SuppressWarnings("unused")
    final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    @SuppressWarnings("unused")
    final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    final int paddingHoriz = this.getPaddingLeft() + this.getPaddingRight();
    final int paddingVert = this.getPaddingTop() + this.getPaddingBottom();

    // The spec mode is not consulted, so the spec size is treated as the limit in every mode.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

    if ((this.parentId != -1) && ((this.widthFactor != 1.0) || (this.heightFactor != 1.0))) {
      // Walks up the parent chain and uses only the first ancestor whose ID equals parentId.
      View view = (View) this.getParent();
      while (view != null) {
        if (view.getId() == this.parentId) {
          final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null) {
            double factoredWidth;
            // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are negative,
            // and 0 is not positive, so these fall back to the ancestor's last measured width.
            if (layoutParams.width > 0) {
              factoredWidth = layoutParams.width * this.widthFactor - paddingHoriz;
            } else {
              factoredWidth = view.getMeasuredWidth() * this.widthFactor - paddingHoriz;
            }

            double factoredHeight;
            if (layoutParams.height > 0) {
              factoredHeight = layoutParams.height * this.heightFactor - paddingVert;
            } else {
              factoredHeight = view.getMeasuredHeight() * this.heightFactor - paddingVert;
            }

            // The ancestor can only shrink the limits, for width and height alike. A factored size
            // that is not positive, or not smaller than the current limit, is ignored. Example:
            // spec width 500, padding 20, ancestor width 800 and factor 0.5 give 380, which
            // replaces 480.
            if ((factoredHeight > 0.0) && (maxHeight > factoredHeight)) {
              maxHeight = factoredHeight;
            }

            if ((factoredWidth > 0.0) && (maxWidth > factoredWidth)) {
              maxWidth = factoredWidth;
            }
          }

          break;
        }

        view = (View) view.getParent();
      }
    } // if (factors...)

    final Drawable drawable = this.getDrawable();
    if (drawable != null) {
      if (this.matchWidth && this.matchHeight) {
        final double drawableWidth = drawable.getIntrinsicWidth();
        final double drawableHeight = drawable.getIntrinsicHeight();

        if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
          // Scales by the smaller ratio so the drawable fits in both directions; Math.abs keeps a
          // negative limit from giving a negative ratio. Example: limits 400x300 and a 200x100
          // drawable give ratios 2 and 3, so the ratio is 2 and the size is 400x200.
          final double ratioWidth = Math.abs(maxWidth / drawableWidth);
          final double ratioHeight = Math.abs(maxHeight / drawableHeight);
          final double ratio = Math.min(ratioWidth, ratioHeight);

          // Adding 0.5 before the int cast rounds these non-negative sizes to the nearest pixel.
          // Padding is added back because the specs include it.
          final int measuredWidth = (int) (drawableWidth * ratio + 0.5);
          final int measuredHeight = (int) (drawableHeight * ratio + 0.5);

          super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth + paddingHoriz, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(measuredHeight + paddingVert, MeasureSpec.EXACTLY));
        } else { // if (drawable...)
          // A drawable without an intrinsic size, such as a plain color, reports -1, so measuring
          // falls back to the incoming specs.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.matchWidth) {
        final double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0.0) {
          final double drawableHeight = drawable.getIntrinsicHeight();
          // Height follows width. Example: a width limit of 300 and a drawable 100 wide and 50
          // high give 150. The width keeps the incoming spec.
          final double ratio = maxWidth * drawableHeight / drawableWidth;

          final int measuredHeight = (int) (ratio + 0.5);

          super.onMeasure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(measuredHeight + paddingVert, MeasureSpec.EXACTLY));
        } else { // if (drawable...)
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.matchHeight) {
        final double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0.0) {
          final double drawableWidth = drawable.getIntrinsicWidth();
          // Width follows height, mirroring the branch above; the height keeps the incoming spec.
          final double ratio = maxHeight * drawableWidth / drawableHeight;

          final int measuredWidth = (int) (ratio + 0.5);

          super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth + paddingHoriz, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else { // if (drawable...)
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else { // if (drawable...)
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
} // class AspectRatioImageView
