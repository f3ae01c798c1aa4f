/*
 * Runs the SD-card catalogue parser over XML strings with the JDK SAX parser. Each hour's minute
 * mask becomes yyyyMMddHHmm strings, which can be looked up by date index or by date string. A
 * second document replaces everything from the first.
 */
package com.syrerix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SyrerixSdCardConfigParserTest {

    /**
     * Sets the given parser as the content handler, so its startDocument and startElement see
     * every element.
     */
    private static void parse(SyrerixSdCardConfigParser parser, String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void catalogueBecomesDateTimeStringsAndEachDocumentStartsAfresh() throws Exception {
        SyrerixSdCardConfigParser parser = new SyrerixSdCardConfigParser();
        // mins="5" has bits 0 and 2 set, which gives minutes 00 and 02. 1L<<59 sets only bit 59,
        // which gives minute 59.
        parse(parser, "<sdcard><date value=\"20261217\" hours=\"2\">"
                + "<hour value=\"9\" mins=\"5\"/><hour value=\"10\" mins=\"" + (1L << 59) + "\"/></date>"
                + "<date value=\"20261218\" hours=\"1\"><hour value=\"0\" mins=\"1\"/></date></sdcard>");

        assertEquals(Arrays.asList("202612170900", "202612170902", "202612171059"),
                parser.getConfigBean().getDateTimeStringList(0));
        // Looks up by date string. A date that is not in the catalogue returns null.
        assertEquals(Arrays.asList("202612180000"), parser.getConfigBean().getDateTimeStringList("20261218"));
        assertNull(parser.getConfigBean().getDateTimeStringList("20261219"));

        // startDocument builds a fresh bean, so after an empty catalogue there is no date 0 and
        // the lookup gives null.
        parse(parser, "<sdcard/>");
        assertNull(parser.getConfigBean().getDateTimeStringList(0));
    }
}
