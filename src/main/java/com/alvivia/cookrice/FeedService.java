/*
 * Refreshes one feed on the IntentService worker thread. It reads the intent's switches, sets up a
 * FeedItemBuilder for the channel, and puts the rules for all four feed formats into one list. It
 * then streams the URL's document through RuleParser into that builder and flushes only after
 * that. startBatch has to come before parsing and flushBatch after parsing succeeds, because a
 * failure returns before the flush.
 */
package com.alvivia.cookrice;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import xmlrules.Rule;
import xmlrules.RuleParser;

/**
 * Refreshes one feed into the RSSFeed provider. The intent carries "url" and "channel_id" (long),
 * and the switches "fallback_thumb", "upscale_images", "thumbs" and "media_content".
 */
public final class FeedService extends IntentService
{
  public FeedService()
  {
    super("FeedService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean includeMediaContent = intent.getBooleanExtra("media_content", false);
    boolean addThumbs = intent.getBooleanExtra("thumbs", false);
    // A missing extra reads as false, and channel_id reads as 0 when it is absent.
    FeedItemBuilder item = new FeedItemBuilder(getContentResolver(), intent.getLongExtra("channel_id", 0L),
        intent.getBooleanExtra("fallback_thumb", false), intent.getBooleanExtra("upscale_images", false));
    // The formats' paths don't overlap, so only the rules of the feed's own format fire.
    ArrayList<Rule<FeedItemBuilder>> rules = new ArrayList<>();
    RssParser parser = new RssParser();
    parser.addRules(rules, new RssParser.RssFeedRules(includeMediaContent), addThumbs, includeMediaContent);
    parser.addRules(rules, new RssParser.AtomFeedRules(), addThumbs, includeMediaContent);
    parser.addRules(rules, new RssParser.RdfFeedRules(), addThumbs, includeMediaContent);
    parser.addRules(rules, new RssParser.SimpleRdfFeedRules(), addThumbs, includeMediaContent);
    item.startBatch();
    try (InputStream in = new URL(intent.getStringExtra("url")).openStream())
    {
      new RuleParser<>(rules).parse(in, item);
    }
    catch (IOException | XmlPullParserException exception)
    {
      // A feed that can't be read or parsed stores nothing.
      exception.printStackTrace();
      // Returning before flushBatch keeps even the complete items of a broken feed out of the
      // table, as the broken-feed test expects.
      return;
    }
    item.flushBatch();
  }
}
