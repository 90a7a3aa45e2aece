package com.alvivia.cookrice;

import com.bumptech.glide.f.b_2;

/**
 * Contract for objects that carry one request, read and replaced through these two methods.
 */
public abstract interface RequestHolder
{
  public abstract b_2 getRequest();

  public abstract void setRequest(b_2 paramRequest);
}
