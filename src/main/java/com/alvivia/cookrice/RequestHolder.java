package com.alvivia.cookrice;

import com.bumptech.glide.request.Request;

/**
 * Contract for objects that carry one request, read and replaced through these two methods.
 */
public abstract interface RequestHolder
{
  public abstract Request getRequest();

  public abstract void setRequest(Request paramRequest);
}
