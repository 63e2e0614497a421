/*
 * Draws a solid band along the bottom edge of its bounds as stacked one-pixel horizontal lines,
 * one for each unit of thickness. The band is colored from a ColorStateList using the current
 * drawable state. Static helpers bind focus changes and clicks on other views to a target view,
 * whose background then takes the focused state or focus.
 */
package com.pellavan.mosaic.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;

public class BorderLineDrawable extends ColorDrawable {

  private final ColorStateList mColors;
  /**
   * Holds one segment per unit of thickness, each as x0, y0, x1, y1.
   */
  private final float[] mLines;
  private final Paint mPaint;
  private final int mDefaultColor;

  public BorderLineDrawable(ColorStateList colors, int defaultColor, int thickness) {
    super();
    mColors = colors;
    // two points, four coordinates, per line
    mLines = new float[thickness * 4];
    mDefaultColor = defaultColor;

    mPaint = new Paint();
    mPaint.setDither(true);
    mPaint.setStrokeWidth(thickness);
  }

  @Override
  public int getIntrinsicHeight() {
    // Recovers the thickness. For example, a thickness of 3 gives 12 floats, and 12 / 4 = 3.
    return mLines.length / 4;
  }

  @Override
  public int getIntrinsicWidth() {
    // A value of -1 reports no intrinsic width, so the band stretches to whatever bounds it gets.
    return -1;
  }

  @Override
  public void draw(Canvas canvas) {
    // The default color is used when no state in the list matches.
    mPaint.setColor(mColors.getColorForState(getState(), mDefaultColor));

    final Rect bounds = getBounds();

    for (int start = 0, end = mLines.length; start < end; start += 4) {
      mLines[start] = bounds.left;
      // Each segment is horizontal and one pixel higher than the one before. With bounds.bottom
      // 100 and thickness 3, the lines sit at y = 100, 99 and 98.
      mLines[start + 3] = mLines[start + 1] = bounds.bottom - start / 4;
      mLines[start + 2] = bounds.right;
    }

    canvas.drawLines(mLines, mPaint);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    mPaint.setAlpha(alpha);
  }

  @Override
  public boolean isStateful() {
    return true;
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    mPaint.setColorFilter(cf);
  }

  /**
   * Binds focus state to the given view from separate views
   *
   * @param view
   * @param views
   */
  public static void onFocusUpdate(final View view, View... views) {
    // One listener is shared by all the given views. Focus gained in any of them sets the target's
    // background to focused, and focus lost clears it.
    final OnFocusChangeListener listener = new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          view.getBackground().setState(new int[] { android.R.attr.state_focused });
        } else {
          view.getBackground().setState(new int[] {});
        }
      }
    };

    // This replaces any focus listener the views already had.
    for (View v : views) {
      v.setOnFocusChangeListener(listener);
    }
  }

  /**
   * Forces focus on the provided view from the separate views
   *
   * @param view
   * @param views
   */
  public static void onClickFocus(final View view, View... views) {
    final OnClickListener listner = new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicking any of the given views moves focus to the target view.
        view.requestFocus();
      }
    };

    for (View v : views) {
      v.setOnClickListener(listner);
    }
  }
}
