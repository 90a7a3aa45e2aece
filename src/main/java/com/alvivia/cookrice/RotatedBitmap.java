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
  
  /**
   * With no bitmap, all sizes stay 0 and the rotation is 0.
   */
  public RotatedBitmap()
  {
    setBitmap(null);
  }
  
  /**
   * Rotates the source rectangle about its centre and keeps the size of its bounding box. For
   * example, 100x50 at 90 degrees gives 50x100. Only width and height are read, so the
   * translations do not change the result.
   */
  final void updateRotatedBounds()
  {
    Matrix localMatrix = new Matrix();
    localMatrix.preTranslate(-this.mSourceWidth / 2, -this.mSourceHeight / 2);
    localMatrix.postRotate(this.mRotation);
    localMatrix.postTranslate(this.mSourceWidth / 2, this.mSourceWidth / 2);
    RectF localRectF = new RectF(0.0F, 0.0F, this.mSourceWidth, this.mSourceHeight);
    localMatrix.mapRect(localRectF);
    this.mRotatedWidth = ((int)localRectF.width());
    this.mRotatedHeight = ((int)localRectF.height());
  }
  
  public final void setBitmap(Bitmap paramBitmap)
  {
    this.bitmap = paramBitmap;
    // A null bitmap leaves the previous sizes as they were.
    if (this.bitmap != null)
    {
      this.mSourceWidth = paramBitmap.getWidth();
      this.mSourceHeight = paramBitmap.getHeight();
      updateRotatedBounds();
    }
  }
}
