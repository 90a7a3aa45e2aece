/*
 * Holds a bitmap with a rotation in degrees and caches the size of its bounding box once rotated.
 * setBitmap records the source size and recomputes that box; a change to mRotation needs an
 * explicit updateRotatedBounds call.
 */
package com.alvivia.cookrice;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public final class RotatedBitmap
{
  Bitmap bitmap;
  int mRotatedHeight;
  int mRotatedWidth;
  int mRotation = 0;
  int mSourceHeight;
  int mSourceWidth;
  
  public RotatedBitmap()
  {
    setBitmap(null);
  }
  
  /**
   * A 100x50 source at 90 degrees gives 50x100; at 45 degrees both sides come to about 106.
   */
  final void updateRotatedBounds()
  {
    Matrix matrix = new Matrix();
    matrix.preTranslate(-this.mSourceWidth / 2, -this.mSourceHeight / 2);
    matrix.postRotate(this.mRotation);
    matrix.postTranslate(this.mSourceWidth / 2, this.mSourceWidth / 2);
    RectF bounds = new RectF(0.0F, 0.0F, this.mSourceWidth, this.mSourceHeight);
    matrix.mapRect(bounds);
    this.mRotatedWidth = ((int)bounds.width());
    this.mRotatedHeight = ((int)bounds.height());
  }
  
  public final void setBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
    if (this.bitmap != null)
    {
      this.mSourceWidth = bitmap.getWidth();
      this.mSourceHeight = bitmap.getHeight();
      updateRotatedBounds();
    }
  }
}
