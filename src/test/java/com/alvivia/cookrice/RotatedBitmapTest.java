/*
 * Checks that setBitmap records a 100x50 bitmap as both the source size and the rotated size. It
 * also checks that, after mRotation is set to 90, updateRotatedBounds swaps the rotated size to
 * 50x100. The test reads and writes these fields directly, so they must stay visible within the
 * package.
 */
package com.alvivia.cookrice;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotatedBitmapTest
{
  @Test
  public void rotatedBoundsFollowTheRotation()
  {
    RotatedBitmap rotated = new RotatedBitmap();
    rotated.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
    assertEquals(100, rotated.mSourceWidth);
    assertEquals(50, rotated.mSourceHeight);
    assertEquals(100, rotated.mRotatedWidth);
    assertEquals(50, rotated.mRotatedHeight);
    rotated.mRotation = 90;
    rotated.updateRotatedBounds();
    assertEquals(50, rotated.mRotatedWidth);
    assertEquals(100, rotated.mRotatedHeight);
  }
}
