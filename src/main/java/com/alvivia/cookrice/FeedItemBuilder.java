package com.alvivia.cookrice;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Collects one feed item's values between reset() and the item's end tag. Feed-level values such
 * as the channel image and the base survive reset().
 */
public final class FeedItemBuilder
{
  String channelImage;
  private String xmlBase;
  boolean upscaleImages = false;
  final ThreadLocal<Boolean> batching = new ThreadLocal();
  boolean complete;
  long channelId;
  ContentResolver resolver;
  String mediaLink;
  String link;
  String guid;
  boolean fallbackThumb;
  boolean hasDate;
  String thumb;
  String lastUpdate;
  private String feedXmlBase;
  String title;
  String pubDate;
  String content;
  ArrayList<ContentProviderOperation> operations;
  String encoded;
  String description;
  String updated;
  
  FeedItemBuilder(ContentResolver paramContentResolver, long paramLong, boolean paramBoolean1, boolean paramBoolean2)
  {
    this.fallbackThumb = paramBoolean1;
    this.resolver = paramContentResolver;
    this.channelId = paramLong;
    this.upscaleImages = paramBoolean2;
    this.lastUpdate = "";
    // lastUpdate must be set before reset(), because reset() copies it into pubDate as the default
    // date.
    this.lastUpdate = DateHelper.currentDate();
    reset();
    this.feedXmlBase = "";
    this.channelImage = "";
  }
  
  /** Stores a parsed value; keys are compared by identity with the string constants passed by the parser rules. */
  public final void addValue(String paramString1, String paramString2)
  {
    if (paramString1 == "title") {
      this.title = paramString2;
    } else if (paramString1 == "guid") {
      this.guid = paramString2;
    } else if (paramString1 == "link") {
      if (paramString2.startsWith("/")) {
        paramString2 = paramString2.substring(1);
      }
      if (paramString2 != null) {
        if ((!this.xmlBase.equals("")) && (paramString2.indexOf("http://") == -1) && (paramString2.indexOf("https://") == -1)) {
          this.link = (this.xmlBase + "/" + paramString2);
        } else {
          this.link = paramString2;
        }
      }
      this.link = this.link.replaceAll("\0", "");
      this.link = this.link.trim();
    } else if (paramString1 == "media_link") {
      if (paramString2.startsWith("/")) {
        paramString2 = paramString2.substring(1);
      }
      if (paramString2 != null) {
        if ((!this.xmlBase.equals("")) && (paramString2.indexOf("http://") == -1) && (paramString2.indexOf("https://") == -1)) {
          this.mediaLink = (this.xmlBase + "/" + paramString2);
        } else {
          this.mediaLink = paramString2;
        }
      }
      this.mediaLink = this.mediaLink.replaceAll("\0", "");
    } else if (paramString1 == "description") {
      // Repeated description or content values are joined with one space. For example, "a" then
      // "b" gives "a b".
      if (!this.description.equals("")) {
        this.description += " ";
      }
      this.description += paramString2;
    } else if (paramString1 == "content") {
      if (!this.content.equals("")) {
        this.content += " ";
      }
      this.content += paramString2;
    } else if (paramString1 == "pubdate") {
      this.hasDate = true;
      // Dates are normalized here. addRules compares pubDate with lastUpdate to tell whether the
      // item had its own date.
      this.pubDate = DateHelper.normalizeDate(paramString2);
    } else if (paramString1 == "updated") {
      this.hasDate = true;
      this.updated = DateHelper.normalizeDate(paramString2);
    } else if (paramString1 == "thumb") {
      this.thumb = paramString2;
    } else if (paramString1 == "encoded") {
      this.encoded = paramString2;
    } else if (paramString1 == "xmlbase") {
      // One leading and one trailing slash are removed. With feed base "a/b", the value "/img/"
      // makes the base "a/b/img", and a second value "x" extends it to "a/b/img/x".
      if (paramString2.startsWith("/")) {
        paramString2 = paramString2.substring(1);
      }
      if (paramString2.endsWith("/")) {
        paramString2 = paramString2.substring(0, paramString2.length() - 1);
      }
      if (this.xmlBase.equals(""))
      {
        if (!this.feedXmlBase.equals("")) {
          this.xmlBase = (this.feedXmlBase + "/" + paramString2);
        } else {
          this.xmlBase = paramString2;
        }
      }
      else
      {
        this.xmlBase = (this.xmlBase + "/" + paramString2);
      }
    } else if (paramString1 == "feed_xmlbase") {
      // Drop a trailing file name so only the directory part remains; a host after "//" is kept
      int i = paramString2.lastIndexOf("/");
      // For example, "a/b/feed.xml" becomes "a/b", and "a/b/" also ends as "a/b".
      if ((i != -1) && (!paramString2.startsWith("//", i - 1)) && (paramString2.indexOf(".", i) != -1)) {
        paramString2 = paramString2.substring(0, i);
      }
      this.feedXmlBase = paramString2.endsWith("/") ? paramString2.substring(0, paramString2.length() - 1) : paramString2;
    } else if (paramString1 == "channel_image") {
      this.channelImage = paramString2;
    }
  }
  
  /** Uses the first image of the given HTML as thumbnail when none is set; returns whether one was found. */
  final boolean findThumb(String paramString)
  {
    boolean bool = false;
    // When a thumb is already set, nothing is parsed and the method returns false.
    if ((this.thumb == null) || (this.thumb.equals("")))
    {
      Document localDocument = Jsoup.parse(paramString);
      if (localDocument == null) {
        localDocument = Jsoup.parseBodyFragment(paramString);
      }
      if (localDocument != null)
      {
        Element localElement = localDocument.select("img").first();
        if (localElement != null) {
          this.thumb = localElement.attr("src");
        }
      }
      if ((this.thumb != null) && (!this.thumb.equals(""))) {
        bool = true;
      }
    }
    return bool;
  }
  
  /**
   * Requires a preceding startBatch, because it applies and then discards that call's operation
   * list. A failure is only printed, and the queued rows are dropped.
   */
  public final void flushBatch()
  {
    try
    {
      this.resolver.applyBatch("com.alvivia.cookrice.provider.RSSFeed", this.operations);
    }
    catch (RemoteException localRemoteException)
    {
      localRemoteException.printStackTrace();
    }
    catch (OperationApplicationException localOperationApplicationException)
    {
      localOperationApplicationException.printStackTrace();
    }
    this.operations.clear();
    this.operations = null;
    // Later items on this thread are inserted one by one again.
    this.batching.set(Boolean.valueOf(false));
  }
  
  /**
   * Clears the per-item fields only. channelImage, feedXmlBase and lastUpdate carry over to the
   * next item.
   */
  public final void reset()
  {
    this.title = "";
    this.guid = "";
    this.link = "";
    this.mediaLink = "";
    this.thumb = "";
    this.description = "";
    this.content = "";
    // pubDate defaults to the builder's creation date, so an item without a date still gets a
    // value.
    this.pubDate = this.lastUpdate;
    this.updated = "";
    this.encoded = "";
    this.xmlBase = "";
    this.complete = true;
    this.hasDate = false;
  }
  
  public final void startBatch()
  {
    this.operations = new ArrayList();
    this.batching.set(Boolean.valueOf(true));
  }
}
