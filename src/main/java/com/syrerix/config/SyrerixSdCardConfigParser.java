package com.syrerix.config;

import com.syrerix.bean.SyrerixSdCardConfigBean;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the SD-card catalogue XML:
 * <pre>
 * &lt;sdcard&gt;
 *   &lt;date value="20261217" hours="1"&gt;
 *     &lt;hour value="9" mins="5"/&gt;
 *   &lt;/date&gt;
 * &lt;/sdcard&gt;
 * </pre>
 * hours counts the date's hour elements; mins is the hour's 64-bit minute mask as a signed decimal
 * long, bit n set when minute n was recorded. Each document fills a fresh bean.
 */
public class SyrerixSdCardConfigParser extends DefaultHandler {

    private SyrerixSdCardConfigBean configBean = new SyrerixSdCardConfigBean();
    private int dateIdx;

    public SyrerixSdCardConfigBean getConfigBean() {
        return configBean;
    }

    @Override
    public void startDocument() {
        configBean = new SyrerixSdCardConfigBean();
        dateIdx = -1;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("date".equals(qName)) {
            configBean.parseDate(attributes.getValue("value"), attributes.getValue("hours"));
            dateIdx++;
        } else if ("hour".equals(qName)) {
            configBean.parseTime(dateIdx, attributes.getValue("value"), attributes.getValue("mins"));
        }
    }
}
