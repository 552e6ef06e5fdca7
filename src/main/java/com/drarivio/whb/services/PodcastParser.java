/*
 * A SAX handler that turns an RSS-style feed into a list of Podcast objects, for one parse per
 * instance. At each item, startElement clears the per-item fields. For the elements of interest,
 * it also clears the text buffer and records which field the coming text belongs to. characters
 * stores that text into the field, converting duration and pubDate to Dates. endElement adds a
 * Podcast built from the fields at each item's end and stops capturing text at a field's end, and
 * getPodcasts returns the collected list afterwards.
 */
package com.drarivio.whb.services;

import android.util.Log;

import com.drarivio.whb.entities.Podcast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PodcastParser extends DefaultHandler {
  private static final String ITEM = "item";
  private static final String TITLE = "title";
  private static final String ENCLOSURE = "enclosure";
  private static final String AUTHOR = "author";
  private static final String DESCRIPTION = "description";
  private static final String PUB_DATE = "pubDate";
  private static final String DURATION = "duration";

  /**
   * Names the field that character data is currently written to; none means the text is ignored.
   */
  private enum Parsing {duration, title, pubDate, description, author, none}

  private final ArrayList<Podcast> podcasts = new ArrayList<>();
  private Parsing parsing = Parsing.none;
  private String title;
  private String link;
  private String description;
  private String author;
  private String id;
  private Date date;
  private Date duration;
  /**
   * Collects the current element's text across chunks; it is emptied at every start tag.
   */
  private final StringBuilder text = new StringBuilder();

  public ArrayList<Podcast> getPodcasts() {
    return podcasts;
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes atts) throws
          SAXException {
    text.setLength(0);
    // Matching uses the local name only, so an element named duration or author in any namespace
    // fills that field. A channel-level title also fills title, but the next item start clears it.
    switch (localName) {
    case ITEM:
      title = null;
      link = null;
      description = null;
      author = null;
      id = null;
      date = null;
      duration = null;
      break;
    case TITLE:
      parsing = Parsing.title;
      break;
    case ENCLOSURE:
      // The enclosure's url attribute becomes the link; the element's text is not read.
      link = atts.getValue("url");
      break;
    case AUTHOR:
      parsing = Parsing.author;
      break;
    case PUB_DATE:
      parsing = Parsing.pubDate;
      break;
    case DESCRIPTION:
      parsing = Parsing.description;
      break;
    case DURATION:
      parsing = Parsing.duration;
      break;
    }
    super.startElement(uri, localName, name, atts);
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    switch (localName) {
    case ITEM:
      // Builds the Podcast from whatever was seen since the item started; any missing element
      // leaves its field null.
      podcasts.add(new Podcast(title, link, description, author, id, date, duration));
      break;
    case AUTHOR:
    case PUB_DATE:
    case ENCLOSURE:
    case TITLE:
    case DESCRIPTION:
    case DURATION:
      // Capturing stops at the element's end, so the whitespace between tags is not stored into
      // the field.
      parsing = Parsing.none;
      break;
    }
    super.endElement(uri, localName, name);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text may come in several chunks (e.g. around an entity); the field gets all of it so far.
    String str = text.append(ch, start, length).toString();
    switch (parsing) {
    case duration:
      SimpleDateFormat durationFormatLong = new SimpleDateFormat("HH:mm:ss");
      SimpleDateFormat durationFormatShort = new SimpleDateFormat("mm:ss");
      try {
        // Two colons select HH:mm:ss and anything else selects mm:ss. For example, "1:02:03" uses
        // the long format and "45:10" the short one, while a bare "300" fails and becomes epoch 0.
        if(str.indexOf(':')!=str.lastIndexOf(':'))
          duration = durationFormatLong.parse(str);
        else
          duration = durationFormatShort.parse(str);
      } catch (ParseException e) {
        Log.e("810", "failed to get duration on a podcast");
        // use the epoch when the duration can't be parsed
        duration = new Date(0);
      }
      break;
    case title:
      title = str;
      break;
    case pubDate:
      try {
        // RFC 822 style in English whatever the device's locale, e.g. "Mon, 01 Jan 2001 10:00:00
        // GMT". An unparsable date becomes epoch 0.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        date = dateFormat.parse(str);
      } catch (IllegalArgumentException e) {
        // leave the date unchanged
      } catch (ParseException e) {
        Log.e("810", "could not parse time " + str);
        date = new Date(0);
      }
      break;
    case author:
      author = str;
      break;
    case description:
      description = str;
      break;
    }
    super.characters(ch, start, length);
  }
}
