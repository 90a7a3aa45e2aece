/*
 * Gives the content URI of the RSSFeed provider's item table, which is used to insert and query
 * feed items.
 */
package com.alvivia.cookrice;

import android.net.Uri;

/**
 * Where the RSSFeed provider keeps the feed items.
 */
public final class FeedContract
{
  public static final class Items
  {
    public static final Uri CONTENT_URI = Uri.parse("content://com.alvivia.cookrice.provider.RSSFeed/items");
  }
}
