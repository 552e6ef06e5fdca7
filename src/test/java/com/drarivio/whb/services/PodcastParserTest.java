/*
 * Feeds a three-item RSS string through PodcastParser as a SAX handler and checks that each item
 * starts empty, that the channel title is not taken as an item title, and which values count as
 * bad dates and durations. It runs under the "de" qualifier, so the English-named pubDate must
 * parse independently of the device locale.
 */
package com.drarivio.whb.services;

import static org.junit.Assert.*;

import com.drarivio.whb.entities.Podcast;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastParserTest {
    @Test
    @Config(qualifiers = "de")
    public void readsEachItemWithoutCarryOverAndTakesBadDatesAndDurationsAsTheEpoch() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes itunes:author and itunes:duration arrive with their namespace
        // URI and local name.
        factory.setNamespaceAware(true);
        PodcastParser parser = new PodcastParser();
        factory.newSAXParser().parse(new InputSource(new StringReader("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<title>Show</title><item><itunes:author>Host</itunes:author><enclosure url=\"http://station.example/1.mp3\"/>"
                + "<pubDate>Mon, 01 Jan 2001 10:00:00 GMT</pubDate></item><item><itunes:duration>45:10</itunes:duration></item>"
                + "<item><pubDate>yesterday</pubDate><itunes:duration>2710</itunes:duration></item></rss>")), parser);
        List<Podcast> podcasts = parser.getPodcasts();

        Podcast first = podcasts.get(0);
        // The channel's <title> is not taken as the first item's title.
        assertNull(first.title);
        assertEquals("Host", first.author);
        assertEquals("http://station.example/1.mp3", first.link);
        // The millisecond value of the first item's GMT pubDate.
        assertEquals(978343200000L, first.date.getTime());
        Podcast second = podcasts.get(1);
        // "45:10" is 45 × 60 + 10 = 2710 s, read back through the Date's minutes and seconds.
        assertEquals(2710, second.duration.getMinutes() * 60 + second.duration.getSeconds());
        // The second item keeps none of the first item's author, link or date.
        assertNull(second.author);
        assertNull(second.link);
        assertNull(second.date);
        // The unparseable "yesterday" and the plain-seconds "2710" both become Date(0).
        assertEquals(new Date(0), podcasts.get(2).date);
        assertEquals(new Date(0), podcasts.get(2).duration);
    }
}
