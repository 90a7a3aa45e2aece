/*
 * Runs FeedService end to end under Robolectric. Each feed is written to a temporary file and
 * handed to the service by its file: URL, and the provider's rows are then read back in _id order
 * and compared field by field. Rows stay in the table for the rest of a test, so a second refresh
 * in the same test sees the earlier rows too. The last test skips the service and drives
 * RuleParser with the Atom rules alone, to reach builder branches without batching.
 */
package com.alvivia.cookrice;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmlrules.RuleParser;

@RunWith(RobolectricTestRunner.class)
public class FeedServiceTest
{
  /**
   * This is an opening fragment only: it stops inside <channel> after the title, and each test
   * appends its items and the closing tags.
   */
  private static final String RSS = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
      + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Channel</title>";
  /**
   * Gives the feed a base URI that relative links in entries resolve against.
   */
  private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:base=\"http://example.org/blog/\">";
  /**
   * The rdf:RDF start tag is left open, and each test appends the default namespace that picks RSS
   * 1.0 or simple RDF 0.9, then the closing bracket.
   */
  private static final String RDF = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
      + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private ContentResolver resolver()
  {
    return RuntimeEnvironment.getApplication().getContentResolver();
  }

  /** Starts FeedService on the feed as Android would, with channel 7 and the given switches on. */
  private List<ContentValues> refresh(String feed, String... switches) throws Exception
  {
    // A file: URL lets the service's URL.openStream read the feed without any network.
    File file = folder.newFile();
    Files.write(file.toPath(), feed.getBytes(StandardCharsets.UTF_8));
    return refreshUrl(file.toURI().toString(), switches);
  }

  private List<ContentValues> refreshUrl(String url, String... switches)
  {
    // channel_id is always 7, and the rows check it as "7".
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedService.class)
        .putExtra("url", url).putExtra("channel_id", 7L);
    // Each named switch is set to true; a switch that is not named stays absent, and the service
    // reads it as false.
    for (String name : switches) {
      intent.putExtra(name, true);
    }
    // handleIntent runs onHandleIntent on the test thread, so the rows are stored by the time it
    // returns.
    Robolectric.buildIntentService(FeedService.class, intent).create().handleIntent();
    return rows();
  }

  private List<ContentValues> rows()
  {
    List<ContentValues> rows = new ArrayList<>();
    // A null projection gives all columns, ordered by _id, which is insertion order;
    // try-with-resources closes the cursor.
    try (Cursor cursor = resolver().query(FeedContract.Items.CONTENT_URI, null, null, null, "_id")) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        // Non-blob columns are copied as strings, which is why numbers such as has_date and
        // channel_id are compared as "1" and "7".
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    }
    return rows;
  }

  @Test
  public void rssItemsAreStored() throws Exception
  {
    // "word " repeated 100 times is 500 characters, so the 300-character summary expected below is
    // a truncation.
    String longText = "word ".repeat(100);
    List<ContentValues> rows = refresh(RSS
        + "<item><title>\n  First</title><link>http://example.org/1</link><guid>g1</guid>"
        + "<description>&lt;p&gt;Hello &lt;b&gt;world&lt;/b&gt;&lt;/p&gt;</description>"
        + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate></item>"
        + "<item><title>Second</title><content:encoded><![CDATA[<p>" + longText + "</p>]]></content:encoded></item>"
        + "</channel></rss>");
    assertEquals(2, rows.size());
    ContentValues first = rows.get(0);
    assertEquals("First", first.getAsString("title"));
    assertEquals("http://example.org/1", first.getAsString("link"));
    assertEquals("g1", first.getAsString("guid"));
    // The XML parser decodes the escaped markup into real tags, while the summary is expected with
    // the tags stripped: "Hello world".
    assertEquals("<p>Hello <b>world</b></p>", first.getAsString("description"));
    assertEquals("Hello world", first.getAsString("summary"));
    assertEquals("2003-06-10 04:00:00", first.getAsString("pubdate"));
    assertEquals("1", first.getAsString("has_date"));
    assertEquals("7", first.getAsString("channel_id"));
    ContentValues second = rows.get(1);
    // The second item has only content:encoded, and its text is expected in both description and
    // content.
    assertEquals("<p>" + longText + "</p>", second.getAsString("description"));
    assertEquals("<p>" + longText + "</p>", second.getAsString("content"));
    assertEquals(longText.substring(0, 300), second.getAsString("summary"));
    // With no pubDate, pubdate is expected to equal last_update and has_date to be 0.
    assertEquals(second.getAsString("last_update"), second.getAsString("pubdate"));
    assertEquals("0", second.getAsString("has_date"));
  }

  @Test
  public void atomEntriesResolveLinksAgainstXmlBase() throws Exception
  {
    List<ContentValues> rows = refresh(ATOM + "<entry xml:base=\"posts/\"><title>A</title><id>urn:a</id>"
        + "<link rel=\"edit\" href=\"edit/a\"/><link rel=\"alternate\" type=\"text/html\" href=\"a.html\"/>"
        + "<updated>2003-12-13T18:30:02Z</updated>"
        + "<summary type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">Short <a href=\"s\">sum</a></div></summary>"
        + "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Body <a href=\"b\">link</a></p></div></content>"
        + "</entry><entry xml:base=\"posts/\"><title>B</title><link href=\"https://example.com/b\"/>"
        + "<link rel=\"enclosure\" type=\"image/png\" href=\"https://example.com/b.png\"/></entry></feed>");
    assertEquals(2, rows.size());
    ContentValues entry = rows.get(0);
    assertEquals("A", entry.getAsString("title"));
    assertEquals("urn:a", entry.getAsString("guid"));
    assertEquals("http://example.org/blog/posts/a.html", entry.getAsString("link"));
    assertEquals("Short sum", entry.getAsString("summary"));
    assertEquals("Body  link", entry.getAsString("content"));
    assertEquals("2003-12-13 18:30:02", entry.getAsString("pubdate"));
    assertEquals("1", entry.getAsString("has_date"));
    // An absolute href is kept as it is despite the bases, and an image/png enclosure gives the
    // media link.
    assertEquals("https://example.com/b", rows.get(1).getAsString("link"));
    assertEquals("https://example.com/b.png", rows.get(1).getAsString("media_link"));
    rows = refresh("<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:base=\"http://example.org\">"
        + "<entry xml:base=\"posts/\"><link href=\"c.html\"/></entry></feed>");
    // The index is 2 because the two rows from the first refresh are still in the table and come
    // first by _id.
    assertEquals("http://example.org/posts/c.html", rows.get(2).getAsString("link"));
  }

  @Test
  public void rdfItemsAreStored() throws Exception
  {
    List<ContentValues> rows = refresh(RDF + " xmlns=\"http://purl.org/rss/1.0/\"><channel><title>C</title></channel>"
        + "<item><title>R1</title><link>http://example.org/r1</link><dc:date>2003-12-13T18:30:02+01:00</dc:date>"
        + "<content:encoded>&lt;p&gt;Full&lt;/p&gt;</content:encoded></item></rdf:RDF>");
    assertEquals(1, rows.size());
    assertEquals("R1", rows.get(0).getAsString("title"));
    assertEquals("http://example.org/r1", rows.get(0).getAsString("link"));
    // The +01:00 offset is subtracted, so 18:30:02 local time is 17:30:02 UTC.
    assertEquals("2003-12-13 17:30:02", rows.get(0).getAsString("pubdate"));
    assertEquals("<p>Full</p>", rows.get(0).getAsString("description"));
    assertEquals("<p>Full</p>", rows.get(0).getAsString("content"));
  }

  @Test
  public void simpleRdfItemsAreStored() throws Exception
  {
    List<ContentValues> rows = refresh(RDF + " xmlns=\"http://my.netscape.com/rdf/simple/0.9/\">"
        + "<item><title>S1</title><link>http://example.org/s1</link><description>Plain</description>"
        + "<dc:date>2003-12-13</dc:date></item></rdf:RDF>");
    assertEquals(1, rows.size());
    assertEquals("S1", rows.get(0).getAsString("title"));
    assertEquals("http://example.org/s1", rows.get(0).getAsString("link"));
    assertEquals("Plain", rows.get(0).getAsString("description"));
    // A bare dc:date is stored at midnight.
    assertEquals("2003-12-13 00:00:00", rows.get(0).getAsString("pubdate"));
  }

  @Test
  public void thumbnailsComeFromMediaEnclosuresImagesAndTheChannel() throws Exception
  {
    // Items 1 to 4 each carry one thumbnail source: media:thumbnail, an image enclosure,
    // media:content, and an img tag in the description. Item 5 has none and, with fallback_thumb
    // on, is expected to get the channel image.
    List<ContentValues> rows = refresh(RSS + "<image><url>http://img/channel.png</url></image>"
        + "<item><title>1</title><media:thumbnail url=\"http://img/t1.jpg\"/></item>"
        + "<item><title>2</title><enclosure url=\"http://img/e2.jpg\" type=\"image/jpeg\"/></item>"
        + "<item><title>3</title><media:content url=\"http://img/m3.jpg\" type=\"image/jpeg\"/></item>"
        + "<item><title>4</title><description>&lt;img src=\"http://img/d4.jpg\"&gt;</description></item>"
        + "<item><title>5</title></item></channel></rss>", "thumbs", "fallback_thumb", "media_content");
    assertEquals(5, rows.size());
    assertEquals("http://img/t1.jpg", rows.get(0).getAsString("thumb"));
    assertEquals("http://img/e2.jpg", rows.get(1).getAsString("thumb"));
    assertEquals("http://img/m3.jpg", rows.get(2).getAsString("thumb"));
    assertEquals("http://img/m3.jpg", rows.get(2).getAsString("media_link"));
    assertEquals("http://img/d4.jpg", rows.get(3).getAsString("thumb"));
    assertEquals("http://img/channel.png", rows.get(4).getAsString("thumb"));
  }

  @Test
  public void upscaleImagesGivesTheLargeMediaLink() throws Exception
  {
    // With upscale_images on, the expected media link swaps 192x for 736x in the thumbnail path,
    // the thumb stays as given, and the title gets "..." appended.
    List<ContentValues> rows = refresh(RSS + "<item><title>Pin</title>"
        + "<media:thumbnail url=\"http://img/192x/p.jpg\"/></item></channel></rss>", "thumbs", "upscale_images");
    assertEquals("http://img/192x/p.jpg", rows.get(0).getAsString("thumb"));
    assertEquals("http://img/736x/p.jpg", rows.get(0).getAsString("media_link"));
    assertEquals("Pin...", rows.get(0).getAsString("title"));
  }

  @Test
  public void aFeedThatCannotBeReadOrParsedStoresNothing() throws Exception
  {
    // A missing file makes URL.openStream fail with an IOException, so the service returns before
    // any insert.
    assertEquals(0, refreshUrl(new File(folder.getRoot(), "missing.xml").toURI().toString()).size());
    // The second title is closed by </item>, which is a parse error after the first item has
    // already ended. The first item is still not stored, because the batch is never flushed.
    assertEquals(0, refresh(RSS + "<item><title>Kept back</title></item><item><title>Broken</item>").size());
  }

  @Test
  public void itemRulesBranches() throws Exception
  {
    // Without startBatch, each item is inserted as soon as it ends.
    FeedItemBuilder item = new FeedItemBuilder(resolver(), 3L, false, false);
    ArrayList<xmlrules.Rule<FeedItemBuilder>> rules = new ArrayList<>();
    // Only the Atom rules are used, with thumbs and media_content off.
    new RssParser().addRules(rules, new RssParser.AtomFeedRules(), false, false);
    String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>E</title>"
        + "<link rel=\"\" href=\"http://example.org/blocked\"/>"
        + "<link rel=\"enclosure\" type=\"image/png\" href=\"http://example.org/e.png\"/>"
        + "<published>2003-12-13T18:30:02Z</published><updated>2004-01-01T00:00:00Z</updated></entry></feed>";
    new RuleParser<>(rules).parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), item);
    List<ContentValues> rows = rows();
    assertEquals(1, rows.size());
    // An empty rel blocks the link; an image enclosure gives the media link and thumb.
    assertEquals("", rows.get(0).getAsString("link"));
    assertEquals("http://example.org/e.png", rows.get(0).getAsString("media_link"));
    assertEquals("http://example.org/e.png", rows.get(0).getAsString("thumb"));
    // published wins over updated.
    assertEquals("2003-12-13 18:30:02", rows.get(0).getAsString("pubdate"));
  }
}
