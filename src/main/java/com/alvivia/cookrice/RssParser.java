/*
 * Builds the XML path rules that turn RSS, Atom and two RDF-based feed layouts into calls on a
 * shared FeedItemBuilder. Each FeedRules subclass names the item element and maps field keys to
 * element paths. addRules turns each mapped path into a text rule and adds a tag rule on the item
 * element that resets the builder at its start and writes the collected item at its end. It then
 * appends format-specific rules and, optionally, thumbnail rules. Paths run from the root, with a
 * namespace URI in brackets before namespaced element names.
 */
package com.alvivia.cookrice;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import xmlrules.DefaultRule;
import xmlrules.Rule;
import xmlrules.Rule.Type;

public final class RssParser
{
  /**
   * Atom extras: xhtml-formatted content and summary text, the feed icon, base attributes and
   * entry links.
   */
  public static final class AtomFeedRules extends FeedRules
  {
    @Override
    public void addItemRules(ArrayList<Rule<FeedItemBuilder>> rules)
    {
      // Text of the xhtml div and of links and paragraphs inside it all goes to content, where
      // addValue joins the pieces with spaces.
      addTrimmedText(rules, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div");
      addTrimmedText(rules, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");
      addTrimmedText(rules, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p");
      addTrimmedText(rules, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p/[http://www.w3.org/1999/xhtml]a");
      addTrimmedText(rules, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div");
      addTrimmedText(rules, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");
      addTrimmedText(rules, "channel_image", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]icon");
      // An entry's base attribute feeds the per-item base used to resolve relative links.
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry", "base")
      {
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          switch (index)
          {
          case 0:
            if (value != null) {
              item.addValue("xmlbase", value);
            }
            break;
          default:
            break;
          }
        }
      });
      // The feed element's base is kept across items and prefixes the first base of each entry.
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed", "base")
      {
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          switch (index)
          {
          case 0:
            if (value != null) {
              item.addValue("feed_xmlbase", value);
            }
            break;
          default:
            break;
          }
        }
      });
      // The decision is made at href (index 2), using rel and type stored from indexes 0 and 1, so
      // these fields carry values between calls. A null type or rel counts as a match: rel
      // "alternate" with type "text/html" sets the link.
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]link", "rel", "type", "href")
      {
        private String href = "";        private String rel = "";        private String type = "";
        
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          switch (index)
          {
          case 0:
            this.rel = value;
            break;
          case 1:
            this.type = value;
            break;
          case 2:
            this.href = value;
            if (((this.type == null) || (this.type.equals("text/html"))) && ((this.rel == null) || (this.rel.equals("self")) || (this.rel.equals("alternate")))) {
              item.addValue("link", value);
            }
            // Image enclosures serve as both media link and thumbnail
            if ((this.type != null) && (this.type.indexOf("image") != -1) && (this.rel != null) && (this.rel.equals("enclosure")))
            {
              item.addValue("media_link", value);
              item.addValue("thumb", value);
            }
            break;
          default:
            break;
          }
        }
      });
    }
    
    @Override
    public String itemPath()
    {
      return "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry";
    }
    
    @Override
    public Map<String, String> pathsByKey()
    {
      Map<String, String> paths = new HashMap<>();
      paths.put("title", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]title");
      paths.put("link", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://rssnamespace.org/feedburner/ext/1.0]origLink");
      paths.put("guid", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]id");
      paths.put("description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary");
      paths.put("content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content");
      paths.put("pubdate", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]published");
      paths.put("updated", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]updated");
      paths.put("ITEM", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry");
      return paths;
    }
  }
  
  /**
   * Per-format description: subclasses give the item path and the key-to-path map and may add
   * rules; the thumbnail rules are built from itemPath, so they follow whichever format is used.
   */
  abstract static class FeedRules
  {
    public void addItemRules(ArrayList<Rule<FeedItemBuilder>> rules) {}
    
    public void addThumbRules(ArrayList<Rule<FeedItemBuilder>> rules, boolean includeMediaContent)
    {
      // Media thumbnail url under either namespace spelling or inside media content; each match
      // replaces thumb.
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, itemPath() + "/[http://search.yahoo.com/mrss/]thumbnail", "url")
      {
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          item.addValue("thumb", value);
        }
      });
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, itemPath() + "/[http://search.yahoo.com/mrss]thumbnail", "url")
      {
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          item.addValue("thumb", value);
        }
      });
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, itemPath() + "/[http://search.yahoo.com/mrss/]content/[http://search.yahoo.com/mrss/]thumbnail", "url")
      {
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          item.addValue("thumb", value);
        }
      });
      // Type is stored at index 0, and the url at index 1 becomes the thumbnail only when the type
      // contains "image", e.g. "image/jpeg"; length is listed but ignored.
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, itemPath() + "/enclosure", "type", "url", "length")
      {
        private String type = "";
        private String url = "";
        
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          switch (index)
          {
          case 0:
            this.type = value;
            break;
          case 1:
            this.url = value;
            if ((this.type != null) && (this.type.indexOf("image") != -1)) {
              item.addValue("thumb", this.url);
            }
            break;
          default:
            break;
          }
        }
      });
      // Media content counts as an image when its type, delivered after url, contains "image";
      // such content always sets media_link but fills thumb only if no earlier rule set one.
      if (includeMediaContent) {
        rules.add(new DefaultRule<>(Type.ATTRIBUTE, itemPath() + "/[http://search.yahoo.com/mrss/]content", "url", "type")
        {
          private String url = "";          private String type = "";
          
          @Override
          public final void handleAttribute(int index, String value, FeedItemBuilder item)
          {
            switch (index)
            {
            case 0:
              this.url = value;
              break;
            case 1:
              this.type = value;
              if ((this.type != null) && (this.type.indexOf("image") != -1))
              {
                // Only use the media image as thumbnail when none is set yet
                if ("".equals(item.thumb)) {
                  item.addValue("thumb", this.url);
                }
                item.addValue("media_link", this.url);
              }
              break;
            default:
              break;
            }
          }
        });
      }
      // Atom-style link inside an item, tested like the Atom entry link rule but with attributes
      // in type, rel, href order; image enclosures become media link and thumbnail.
      rules.add(new DefaultRule<>(Type.ATTRIBUTE, itemPath() + "/[http://www.w3.org/2005/Atom]link", "type", "rel", "href")
      {
        private String type = "";        private String rel = "";        private String href = "";
        
        @Override
        public final void handleAttribute(int index, String value, FeedItemBuilder item)
        {
          switch (index)
          {
          case 0:
            this.type = value;
            break;
          case 1:
            this.rel = value;
            break;
          case 2:
            this.href = value;
            if ((this.type != null) && (this.type.indexOf("image") != -1) && (this.rel != null) && (this.rel.equals("enclosure")))
            {
              item.addValue("media_link", this.href);
              item.addValue("thumb", this.href);
            }
            // Leaves unless type is null or "text/html" and rel is null, "self" or "alternate";
            // rel "enclosure", for instance, never sets the link.
            if (((this.type != null) && (!this.type.equals("text/html"))) || ((this.rel != null) && (!this.rel.equals("self")) && (!this.rel.equals("alternate")))) {
              break;
            }
            item.addValue("link", value);
            break;
          default:
            break;
          }
        }
      });
      // Text of an image/url child, or of an image element itself, is also taken as the thumbnail.
      addTrimmedText(rules, "thumb", itemPath() + "/image/url");
      addTrimmedText(rules, "thumb", itemPath() + "/image");
    }
    
    public abstract String itemPath();
    
    public abstract Map<String, String> pathsByKey();
  }
  
  /**
   * Items sit under the RDF root, the date comes from the Dublin Core date element and full text
   * from content:encoded; there is no guid or content key, so those fields keep reset's empty
   * values.
   */
  public static final class RdfFeedRules
    extends FeedRules
  {
    @Override
    public String itemPath()
    {
      return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item";
    }
    
    @Override
    public Map<String, String> pathsByKey()
    {
      Map<String, String> paths = new HashMap<>();
      paths.put("title", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]title");
      paths.put("link", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]link");
      paths.put("description", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]description");
      paths.put("encoded", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/modules/content/]encoded");
      paths.put("ITEM", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item");
      paths.put("pubdate", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/dc/elements/1.1/]date");
      return paths;
    }
  }
  
  /**
   * Items under /rss/channel, with an optional media content rule and the channel image url.
   */
  public static final class RssFeedRules
    extends FeedRules
  {
    private boolean includeMedia = false;
    
    public RssFeedRules(boolean includeMedia)
    {
      this.includeMedia = includeMedia;
    }
    
    @Override
    public void addItemRules(ArrayList<Rule<FeedItemBuilder>> rules)
    {
      // The channel image url is stored on the builder, survives item resets and is the last
      // thumbnail fallback.
      addTrimmedText(rules, "channel_image", "/rss/channel/image/url");
      if (this.includeMedia)
      {
        // Unlike the media content rule in addThumbRules, this one only sets media_link, never
        // thumb.
        rules.add(new DefaultRule<>(Type.ATTRIBUTE, "/rss/channel/item/[http://search.yahoo.com/mrss/]content", "url", "type")
        {
          private String url = "";          private String type = "";
          
          @Override
          public final void handleAttribute(int index, String value, FeedItemBuilder item)
          {
            switch (index)
            {
            case 0: 
              this.url = value;
              break;
            case 1: 
              this.type = value;
              if ((this.type != null) && (this.type.indexOf("image") != -1)) {
                item.addValue("media_link", this.url);
              }
              break;
            default: 
              break;
            }
          }
        });
      }
    }
    
    @Override
    public String itemPath()
    {
      return "/rss/channel/item";
    }
    
    @Override
    public Map<String, String> pathsByKey()
    {
      Map<String, String> paths = new HashMap<>();
      paths.put("title", "/rss/channel/item/title");
      paths.put("link", "/rss/channel/item/link");
      paths.put("guid", "/rss/channel/item/guid");
      paths.put("description", "/rss/channel/item/description");
      paths.put("pubdate", "/rss/channel/item/pubDate");
      paths.put("encoded", "/rss/channel/item/[http://purl.org/rss/1.0/modules/content/]encoded");
      paths.put("ITEM", "/rss/channel/item");
      return paths;
    }
  }
  
  /**
   * Items in their own namespace under the RDF root; only title, link, description and a Dublin
   * Core date are mapped.
   */
  public static final class SimpleRdfFeedRules
    extends FeedRules
  {
    @Override
    public String itemPath()
    {
      return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item";
    }
    
    @Override
    public Map<String, String> pathsByKey()
    {
      Map<String, String> paths = new HashMap<>();
      paths.put("title", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]title");
      paths.put("link", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]link");
      paths.put("description", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]description");
      paths.put("pubdate", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://purl.org/dc/elements/1.1/]date");
      paths.put("ITEM", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item");
      return paths;
    }
  }
  
  /** Adds a rule that stores the element text, without leading whitespace, under the given key. */
  public static void addTrimmedText(ArrayList<Rule<FeedItemBuilder>> rules, final String key, final String path)
  {
    rules.add(new DefaultRule<>(Type.CHARACTER, path)
    {
      @Override
      public final void handleText(String text, FeedItemBuilder item)
      {
        // Only leading whitespace goes: "\n  Title \n" becomes "Title \n".
        item.addValue(key, text.replaceAll("^\\s+", ""));
      }
    });
  }
  
  /**
   * Each key present in the map gets a text rule and absent keys are skipped; then come the item
   * tag rule and the format's own rules, and thumbnail rules only when addThumbs is set, with
   * includeMediaContent passed on.
   */
  public final void addRules(ArrayList<Rule<FeedItemBuilder>> rules, FeedRules feedRules, boolean addThumbs, boolean includeMediaContent)
  {
    Map<String, String> paths = feedRules.pathsByKey();
    String titlePath = paths.get("title");
    if (titlePath != null) {
      addTrimmedText(rules, "title", titlePath);
    }
    String guidPath = paths.get("guid");
    if (guidPath != null) {
      addTrimmedText(rules, "guid", guidPath);
    }
    String linkPath = paths.get("link");
    if (linkPath != null) {
      addTrimmedText(rules, "link", linkPath);
    }
    String descriptionPath = paths.get("description");
    if (descriptionPath != null) {
      addTrimmedText(rules, "description", descriptionPath);
    }
    String contentPath = paths.get("content");
    if (contentPath != null) {
      addTrimmedText(rules, "content", contentPath);
    }
    String pubDatePath = paths.get("pubdate");
    if (pubDatePath != null) {
      addTrimmedText(rules, "pubdate", pubDatePath);
    }
    String updatedPath = paths.get("updated");
    if (updatedPath != null) {
      addTrimmedText(rules, "updated", updatedPath);
    }
    String encodedPath = paths.get("encoded");
    if (encodedPath != null) {
      addTrimmedText(rules, "encoded", encodedPath);
    }
    String itemPath = paths.get("ITEM");
    if (itemPath != null) {
      rules.add(new DefaultRule<>(Type.TAG, itemPath)
      {
        @Override
        public final void handleTag(boolean isStartTag, FeedItemBuilder item)
        {
          // The start tag clears per-item fields; at the end tag the item is written only while
          // complete is true.
          if (isStartTag) {
            item.reset();
          } else if (item.complete) {
            ContentValues values = new ContentValues();
            // Fall back to the encoded content for empty description and content
            if ((item.description == null || item.description.equals("")) && item.encoded != null && !item.encoded.equals("")) {
              item.description = item.encoded;
            }
            if ((item.content == null || item.content.equals("")) && item.encoded != null && !item.encoded.equals("")) {
              item.content = item.encoded;
            }
            // Without an own publication date, use the updated date if there is one
            if (item.pubDate.equals(item.lastUpdate)) {
              // An item with no published date but an updated one gets pubDate = updated and
              // has_date true; with neither, pubDate stays at the build time and has_date is
              // false.
              if (item.updated == null || item.updated.equals("")) {
                item.hasDate = false;
              } else {
                item.pubDate = item.updated;
                item.hasDate = true;
              }
            } else {
              item.hasDate = true;
            }
            // Fallback chain when enabled: media link, then the first image in description,
            // content and encoded text in that order, then the channel image; findThumb ends the
            // chain at the first hit because it sets thumb.
            if (item.fallbackThumb && (item.thumb == null || item.thumb.equals(""))) {
              item.thumb = item.mediaLink;
            }
            if (item.fallbackThumb && (item.thumb == null || item.thumb.equals("")) && !item.findThumb(item.description) && !item.findThumb(item.content) && !item.findThumb(item.encoded)) {
              item.thumb = item.channelImage;
            }
            // A thumbnail URL containing "/192x/" yields a media link with "/736x/" in its place,
            // e.g. ".../192x/a.jpg" becomes ".../736x/a.jpg", and a non-empty title gets "..."
            // appended; the thumbnail itself is unchanged.
            if (item.upscaleImages && item.thumb.contains("/192x/")) {
              String largeImage = item.thumb.replace("/192x/", "/736x/");
              if (largeImage != null && !largeImage.equals("")) {
                item.mediaLink = largeImage;
                if (item.title != null && !item.title.equals("")) {
                  item.title = item.title + "...";
                }
              }
            }
            // Column values for one row; channel_id ties the row to the feed the builder was
            // created for.
            values.put("title", item.title);
            values.put("guid", item.guid);
            values.put("link", item.link);
            values.put("media_link", item.mediaLink);
            values.put("description", item.description);
            values.put("content", item.content);
            values.put("channel_id", item.channelId);
            values.put("pubdate", item.pubDate);
            values.put("updated", item.updated);
            values.put("thumb", item.thumb);
            // The summary is the description, or the content when the description is empty,
            // reduced to plain text by Jsoup and cut to 300 characters: "<p>Hi <b>there</b></p>"
            // becomes "Hi there".
            String summary = item.description;
            String content = item.content;
            if (summary == null || summary.equals("")) {
              summary = content;
            }
            Document document = Jsoup.parse(summary);
            if (document == null) {
              document = Jsoup.parseBodyFragment(summary);
            }
            if (document != null) {
              summary = document.body().text();
            }
            values.put("summary", summary.length() > 300 ? summary.substring(0, 300) : summary);
            values.put("has_date", item.hasDate);
            values.put("last_update", item.lastUpdate);
            // Queued when this thread is between startBatch and flushBatch, so the row is stored
            // only when flushBatch runs; otherwise it is inserted at once. A null flag counts as
            // not batching.
            if (item.batching.get() != null && item.batching.get()) {
              item.operations.add(ContentProviderOperation.newInsert(FeedContract.Items.CONTENT_URI).withValues(values).build());
            } else {
              item.resolver.insert(FeedContract.Items.CONTENT_URI, values);
            }
          }
        }
      });
    }
    feedRules.addItemRules(rules);
    if (addThumbs) {
      feedRules.addThumbRules(rules, includeMediaContent);
    }
  }
}
