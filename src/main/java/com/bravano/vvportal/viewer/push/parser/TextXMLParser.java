package com.bravano.vvportal.viewer.push.parser;

import android.graphics.RectF;
import android.util.Xml;

import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.push.entity.Text;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the text XML that the PDF renderer writes for each page (PDFDocument.textToXMLFile,
 * FileTool.getSearchXmlFile). The expected format, UTF-8:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;page width="595.0" height="842.0"&gt;
 *     &lt;char left="72.0" top="90.5" right="80.2" bottom="102.5"&gt;H&lt;/char&gt;
 *     &lt;char left="80.2" top="90.5" right="86.0" bottom="102.5"&gt;i&lt;/char&gt;
 *     &lt;char left="86.0" top="90.5" right="89.0" bottom="102.5"&gt; &lt;/char&gt;
 *     &lt;char left="0" top="0" right="0" bottom="0"&gt;&amp;#10;&lt;/char&gt;
 *     ...
 * &lt;/page&gt;
 * </pre>
 * page: the page size in PDF units (points). char: one character of the page text in reading
 * order, with its box in the same units, origin at the page's top-left corner and y growing
 * downwards. Spaces and line breaks that belong to the text are chars too (a break written as
 * &amp;#10;, its box may be empty). Other elements, such as line or block wrappers, are
 * allowed and ignored.
 * <p>
 * The page text is all char texts joined in document order. A char's position is its 1-based
 * index in that text; a char element holding more than one character (a ligature) gives each of
 * them the element's box. Both methods build the text the same way, so the positions found by a
 * search in getPageContent match the boxes of getSearchTextRects.
 */
public class TextXMLParser {

    private static final String TAG_PAGE = "page";
    private static final String TAG_CHAR = "char";

    /** the page text and, per character, its box */
    private static class PageText {
        float width;
        float height;
        final StringBuilder content = new StringBuilder();
        final List<RectF> boxes = new ArrayList<RectF>();
    }

    public TextXMLParser() {
    }

    /**
     * All text of the page; "" when the stream is null or cannot be parsed. The stream is closed.
     */
    public String getPageContent(InputStream inputStream) {
        PageText page = parse(inputStream);
        return page == null ? "" : page.content.toString();
    }

    /**
     * The page size and the boxes of the characters at the given positions.
     *
     * @param sites  1-based positions in the page text (see getPageContent); positions outside
     *               the text are skipped, null gives no boxes
     * @param pageNo page number stored in the result
     * @return null when the stream is null or cannot be parsed. The stream is closed.
     */
    public Text getSearchTextRects(InputStream inputStream, ArrayList<Integer> sites, int pageNo) {
        PageText page = parse(inputStream);
        if (page == null) {
            return null;
        }

        Text text = new Text();
        text.setPageNo(pageNo);
        text.setPageRect(new RectF(0, 0, page.width, page.height));

        HashMap<Integer, RectF> rects = new HashMap<Integer, RectF>();
        if (sites != null) {
            for (Integer site : sites) {
                if (site != null && site >= 1 && site <= page.boxes.size()) {
                    rects.put(site, new RectF(page.boxes.get(site - 1)));
                }
            }
        }
        text.setTextRects(rects);
        return text;
    }

    private PageText parse(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            PageText page = new PageText();
            RectF charBox = null;
            StringBuilder charText = null;

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (TAG_PAGE.equals(name)) {
                        page.width = floatAttr(parser, "width");
                        page.height = floatAttr(parser, "height");
                    } else if (TAG_CHAR.equals(name)) {
                        charBox = new RectF(floatAttr(parser, "left"), floatAttr(parser, "top"),
                                floatAttr(parser, "right"), floatAttr(parser, "bottom"));
                        charText = new StringBuilder();
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (charText != null) {
                        charText.append(parser.getText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (TAG_CHAR.equals(parser.getName()) && charText != null) {
                        for (int i = 0; i < charText.length(); i++) {
                            page.content.append(charText.charAt(i));
                            page.boxes.add(charBox);
                        }
                        charText = null;
                        charBox = null;
                    }
                }
                event = parser.next();
            }
            return page;
        } catch (XmlPullParserException e) {
            LogTool.error(e);
            return null;
        } catch (IOException e) {
            LogTool.error(e);
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                LogTool.error(e);
            }
        }
    }

    private static float floatAttr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return 0;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
