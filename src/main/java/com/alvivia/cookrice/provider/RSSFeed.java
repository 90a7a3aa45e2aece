/*
 * Keeps feed items in a single SQLite table, items in rssfeed.db, which is created the first time
 * the database is opened. insert and query go straight to that table whatever the URI, getType
 * answers null, and update and delete throw. Stored rows can therefore be added and read but not
 * changed.
 */
package com.alvivia.cookrice.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the feed items that the parser rules write, in one table behind FeedContract.Items.
 */
public final class RSSFeed extends ContentProvider
{
  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate()
  {
    this.helper = new SQLiteOpenHelper(getContext(), "rssfeed.db", null, 1)
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, guid TEXT, link TEXT, media_link TEXT, description TEXT, content TEXT, channel_id INTEGER, pubdate TEXT, updated TEXT, thumb TEXT, summary TEXT, has_date INTEGER, last_update TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    };
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    // The new row id from AUTOINCREMENT is appended to the given URI, so the first insert into
    // FeedContract.Items.CONTENT_URI gives .../items/1. SQLite's -1 for a failed insert would be
    // appended the same way.
    return ContentUris.withAppendedId(uri, this.helper.getWritableDatabase().insert("items", null, values));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // The URI is not checked, and a null projection returns every column.
    return this.helper.getReadableDatabase().query("items", projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public String getType(Uri uri)
  {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException();
  }
}
