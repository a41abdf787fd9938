/*
 * Pulls the version, url and description texts out of an update XML stream into one UpdateInfo,
 * checking every start tag at any depth.
 */
package com.welratro.client.service;

import android.util.Xml;

import com.welratro.client.model.UpdateInfo;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the update description: &lt;update&gt;&lt;version/&gt;&lt;url/&gt;&lt;description/&gt;&lt;/update&gt;.
 */
public class ParseXmlUtils {
	public static UpdateInfo parseXml(InputStream is) throws XmlPullParserException, IOException {
		UpdateInfo info = new UpdateInfo();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		// nextText returns the element's text and leaves the parser on its end tag, so the loop's
		// next() moves on. A repeated tag overwrites the earlier value, and a missing tag leaves
		// its field unset.
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			if ("version".equals(parser.getName())) {
				info.setVersion(parser.nextText());
			} else if ("url".equals(parser.getName())) {
				info.setUrl(parser.nextText());
			} else if ("description".equals(parser.getName())) {
				info.setDescription(parser.nextText());
			}
		}
		return info;
	}
}
