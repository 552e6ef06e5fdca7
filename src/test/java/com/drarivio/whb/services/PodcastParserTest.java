package com.drarivio.whb.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarivio.whb.entities.Podcast;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class PodcastParserTest {
    static List<Podcast> parse(String items) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        PodcastParser parser = new PodcastParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><itunes:author>Channel</itunes:author>" + items + "</channel></rss>")));
        return parser.getPodcasts();
    }

    @Test
    public void readsEachItemsFieldsWithoutCarryOver() throws Exception {
        List<Podcast> podcasts = parse("<item><title>Rock &amp; Roll</title><description>&lt;b&gt;Loud&lt;/b&gt; show</description>"
                + "<itunes:author>Host</itunes:author><pubDate>Mon, 01 Jan 2001 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://station.example/1.mp3\"/><itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><title>Two</title><itunes:duration>45:10</itunes:duration></item>");

        assertEquals(2, podcasts.size());
        Podcast first = podcasts.get(0);
        assertEquals("Rock & Roll", first.title);
        assertEquals("<b>Loud</b> show", first.description);
        assertEquals("Host", first.author);
        assertEquals("http://station.example/1.mp3", first.link);
        assertEquals(978343200000L, first.date.getTime());
        assertEquals(3723, first.duration.getHours() * 3600 + first.duration.getMinutes() * 60 + first.duration.getSeconds());
        assertNull(first.id);

        Podcast second = podcasts.get(1);
        assertEquals("Two", second.title);
        assertEquals(2710, second.duration.getHours() * 3600 + second.duration.getMinutes() * 60 + second.duration.getSeconds());
        assertNull(second.author);
        assertNull(second.description);
        assertNull(second.link);
        assertNull(second.date);
    }

    @Test
    public void unparsableDateAndDurationBecomeTheEpoch() throws Exception {
        Podcast podcast = parse("<item><pubDate>yesterday</pubDate><itunes:duration>2710</itunes:duration></item>").get(0);

        assertEquals(0, podcast.date.getTime());
        assertEquals(0, podcast.duration.getTime());
    }
}
