/*
 * Lets an object keep and return one Glide image request.
 */
package com.alvivia.cookrice;

import com.bumptech.glide.request.Request;

public interface RequestHolder
{
  Request getRequest();

  void setRequest(Request request);
}
