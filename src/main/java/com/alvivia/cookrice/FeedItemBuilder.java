/*
 * Collects the fields of one feed item at a time as parser rules call addValue, and holds them
 * until the item's end-tag rule reads them. reset clears the per-item fields at each item start.
 * The channel id, feed-level base, channel image and lastUpdate (taken at construction) last for
 * the whole feed. Rows go straight to the resolver unless startBatch ran on the same thread; then
 * they queue in operations until flushBatch applies them together and ends batching.
 */
package com.alvivia.cookrice;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class FeedItemBuilder
{
  String channelImage;
  private String xmlBase;
  boolean upscaleImages = false;
  /**
   * Per-thread flag read at item end to choose between queuing and direct insert; on a thread that
   * never called startBatch it is null, which counts as not batching.
   */
  final ThreadLocal<Boolean> batching = new ThreadLocal<>();
  boolean complete;
  long channelId;
  ContentResolver resolver;
  String mediaLink;
  String link;
  String guid;
  boolean fallbackThumb;
  boolean hasDate;
  String thumb;
  /**
   * Construction time; reset copies it into pubDate, so a pubDate still equal to it at item end
   * means no date was parsed.
   */
  String lastUpdate;
  private String feedXmlBase;
  String title;
  String pubDate;
  String content;
  ArrayList<ContentProviderOperation> operations;
  String encoded;
  String description;
  String updated;
  
  FeedItemBuilder(ContentResolver resolver, long channelId, boolean fallbackThumb, boolean upscaleImages)
  {
    this.fallbackThumb = fallbackThumb;
    this.resolver = resolver;
    this.channelId = channelId;
    this.upscaleImages = upscaleImages;
    this.lastUpdate = DateHelper.currentDate();
    reset();
    this.feedXmlBase = "";
    this.channelImage = "";
  }
  
  /** Stores a parsed value; keys are compared by identity with the string constants passed by the parser rules. */
  public final void addValue(String key, String value)
  {
    if (key == "title") {
      this.title = value;
    } else if (key == "guid") {
      this.guid = value;
    } else if (key == "link") {
      if (value.startsWith("/")) {
        value = value.substring(1);
      }
      if (value != null) {
        if ((!this.xmlBase.equals("")) && (value.indexOf("http://") == -1) && (value.indexOf("https://") == -1)) {
          this.link = (this.xmlBase + "/" + value);
        } else {
          this.link = value;
        }
      }
      this.link = this.link.replaceAll("\0", "");
      this.link = this.link.trim();
    } else if (key == "media_link") {
      if (value.startsWith("/")) {
        value = value.substring(1);
      }
      if (value != null) {
        if ((!this.xmlBase.equals("")) && (value.indexOf("http://") == -1) && (value.indexOf("https://") == -1)) {
          this.mediaLink = (this.xmlBase + "/" + value);
        } else {
          this.mediaLink = value;
        }
      }
      this.mediaLink = this.mediaLink.replaceAll("\0", "");
    } else if (key == "description") {
      // Several rules can match parts of one description, so pieces are appended with a space
      // instead of replacing; reset empties it per item.
      if (!this.description.equals("")) {
        this.description += " ";
      }
      this.description += value;
    } else if (key == "content") {
      if (!this.content.equals("")) {
        this.content += " ";
      }
      this.content += value;
    } else if (key == "pubdate") {
      this.hasDate = true;
      this.pubDate = DateHelper.normalizeDate(value);
    } else if (key == "updated") {
      this.hasDate = true;
      this.updated = DateHelper.normalizeDate(value);
    } else if (key == "thumb") {
      this.thumb = value;
    } else if (key == "encoded") {
      this.encoded = value;
    } else if (key == "xmlbase") {
      if (value.startsWith("/")) {
        value = value.substring(1);
      }
      if (value.endsWith("/")) {
        value = value.substring(0, value.length() - 1);
      }
      if (this.xmlBase.equals(""))
      {
        if (!this.feedXmlBase.equals("")) {
          this.xmlBase = (this.feedXmlBase + "/" + value);
        } else {
          this.xmlBase = value;
        }
      }
      else
      {
        this.xmlBase = (this.xmlBase + "/" + value);
      }
    } else if (key == "feed_xmlbase") {
      // Drop a trailing file name so only the directory part remains; a host after "//" is kept
      int i = value.lastIndexOf("/");
      if ((i != -1) && (!value.startsWith("//", i - 1)) && (value.indexOf(".", i) != -1)) {
        value = value.substring(0, i);
      }
      this.feedXmlBase = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    } else if (key == "channel_image") {
      this.channelImage = value;
    }
  }
  
  /** Uses the first image of the given HTML as thumbnail when none is set; returns whether one was found. */
  final boolean findThumb(String html)
  {
    boolean found = false;
    // With a thumbnail already set nothing is parsed and false is returned.
    if ((this.thumb == null) || (this.thumb.equals("")))
    {
      Document document = Jsoup.parse(html);
      if (document == null) {
        document = Jsoup.parseBodyFragment(html);
      }
      if (document != null)
      {
        Element image = document.select("img").first();
        if (image != null) {
          this.thumb = image.attr("src");
        }
      }
      if ((this.thumb != null) && (!this.thumb.equals(""))) {
        found = true;
      }
    }
    return found;
  }
  
  public final void flushBatch()
  {
    try
    {
      // All queued operations go to the provider in one call; failures are only printed, and the
      // list is dropped either way, so a failed batch is not retried.
      this.resolver.applyBatch("com.alvivia.cookrice.provider.RSSFeed", this.operations);
    }
    catch (RemoteException remoteException)
    {
      remoteException.printStackTrace();
    }
    catch (OperationApplicationException operationException)
    {
      operationException.printStackTrace();
    }
    this.operations.clear();
    this.operations = null;
    this.batching.set(false);
  }
  
  public final void reset()
  {
    this.title = "";
    this.guid = "";
    this.link = "";
    this.mediaLink = "";
    this.thumb = "";
    this.description = "";
    this.content = "";
    this.pubDate = this.lastUpdate;
    this.updated = "";
    this.encoded = "";
    this.xmlBase = "";
    this.complete = true;
    this.hasDate = false;
  }
  
  public final void startBatch()
  {
    this.operations = new ArrayList<>();
    this.batching.set(true);
  }
}
