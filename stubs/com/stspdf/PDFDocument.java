/*
 * Stand-in for the stspdf library's PDFDocument class (a native PDF renderer), backed by Apache
 * PDFBox: open loads the file with pdfbox, page sizes come from the page's crop box, drawPage
 * renders through pdfbox's PDFRenderer into an AWT image and copies its pixels into the bitmap,
 * and extractTextXml/textToXMLFile write the page's characters and their boxes, taken from
 * pdfbox's PDFTextStripper, in the XML format that viewer.push.parser.TextXMLParser reads.
 * Fonts come from the PDF itself (or pdfbox's fallbacks); the font paths are only kept. The
 * licence details given to setFC are kept but nothing is checked against them.
 */
package com.stspdf;

import android.graphics.Bitmap;
import android.util.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * One opened PDF document. Page numbers start at 1.
 */
public class PDFDocument {

    private static final String TAG = "PDFDocument";

    /** open's result when the file does not exist. */
    private static final int ERR_FILE_NOT_FOUND = 1;
    /** open's result when the file is not a readable PDF (the caller merges it again). */
    private static final int ERR_FILE_DAMAGED = 70104;
    /** textToXMLFile's result when no text was extracted or the file could not be written. */
    private static final int ERR_NO_TEXT = 1;

    /** Font resource path set by initFontFileResource, shared by all documents. */
    private static String sFontResourcePath;

    private String mFontFilePath;
    private String mUser;
    private String mDeviceToken;

    private PDDocument mDocument;
    private PDFRenderer mRenderer;

    /** Text of the page last given to extractTextXml, or null. */
    private List<TextChar> mChars;
    private float mTextPageWidth;
    private float mTextPageHeight;

    public PDFDocument() {
    }

    /** Sets where the base font resources are; sep is the path separator used in path. */
    public static void initFontFileResource(String path, char sep) {
        sFontResourcePath = path;
    }

    public void setFontFilePath(String path) {
        mFontFilePath = path;
    }

    /** Sets the licence details the document is opened with. */
    public void setFC(String user, String deviceToken, String extra) {
        mUser = user;
        mDeviceToken = deviceToken;
    }

    /**
     * Opens the file at path. Returns 0 on success, ERR_FILE_NOT_FOUND when there is no such
     * file, ERR_FILE_DAMAGED when pdfbox cannot load it or it has no pages.
     */
    public int open(String path) {
        if (path == null || !new File(path).isFile()) {
            return ERR_FILE_NOT_FOUND;
        }
        try {
            PDDocument document = Loader.loadPDF(new File(path));
            if (document.getNumberOfPages() < 1) {
                document.close();
                return ERR_FILE_DAMAGED;
            }
            mDocument = document;
            mRenderer = new PDFRenderer(document);
            return 0;
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + path, e);
            return ERR_FILE_DAMAGED;
        }
    }

    /** Width of a page in points, as shown (rotation applied); 0 for no such page. */
    public int getPageWidth(int page) {
        float[] size = pageSize(page);
        return size == null ? 0 : Math.round(size[0]);
    }

    /** Height of a page in points, as shown (rotation applied); 0 for no such page. */
    public int getPageHeight(int page) {
        float[] size = pageSize(page);
        return size == null ? 0 : Math.round(size[1]);
    }

    /** pdfbox reads pages when they are used, so there is nothing to prepare. */
    public void openPage(int page) {
    }

    /**
     * Draws a page into bitmap: the page is scaled by scale (bitmap pixels per point) and its
     * top-left corner placed at (x, y) in the bitmap; x and y may be negative to show an inner
     * part of the page. Bitmap pixels outside the page are left as they are.
     */
    public void drawPage(int page, float scale, float x, float y, Bitmap bitmap) {
        float[] size = pageSize(page);
        if (size == null || bitmap == null || scale <= 0) {
            return;
        }
        // The part of the bitmap the page covers.
        int left = Math.max(0, (int) Math.floor(x));
        int top = Math.max(0, (int) Math.floor(y));
        int right = Math.min(bitmap.getWidth(), (int) Math.ceil(x + size[0] * scale));
        int bottom = Math.min(bitmap.getHeight(), (int) Math.ceil(y + size[1] * scale));
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(x - left, y - top);
            mRenderer.renderPageToGraphics(page - 1, graphics, scale);
        } catch (IOException e) {
            Log.w(TAG, "cannot draw page " + page, e);
            return;
        } finally {
            graphics.dispose();
        }

        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
    }

    /** Extracts a page's text, with the box of every character, for textToXMLFile. */
    public void extractTextXml(int page) {
        mChars = null;
        float[] size = pageSize(page);
        if (size == null) {
            return;
        }
        CharCollector collector = new CharCollector();
        collector.setSortByPosition(true);
        collector.setStartPage(page);
        collector.setEndPage(page);
        try {
            collector.writeText(mDocument, new StringWriter());
        } catch (IOException e) {
            Log.w(TAG, "cannot extract text of page " + page, e);
            return;
        }
        mChars = collector.mChars;
        mTextPageWidth = size[0];
        mTextPageHeight = size[1];
    }

    /**
     * Writes the text extracted by extractTextXml as XML to path (format: see TextXMLParser).
     * Returns 0 on success, also for a page without text; ERR_NO_TEXT when nothing was extracted
     * or the file could not be written.
     */
    public int textToXMLFile(String path) {
        if (mChars == null || path == null) {
            return ERR_NO_TEXT;
        }
        Writer out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write("<page width=\"" + mTextPageWidth + "\" height=\"" + mTextPageHeight + "\">\n");
            for (TextChar c : mChars) {
                String text = escape(c.text);
                if (text.length() == 0) {
                    continue;
                }
                out.write("    <char left=\"" + c.left + "\" top=\"" + c.top + "\" right=\"" + c.right
                        + "\" bottom=\"" + c.bottom + "\">" + text + "</char>\n");
            }
            out.write("</page>\n");
            out.close();
            out = null;
            return 0;
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + path, e);
            return ERR_NO_TEXT;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failed
                }
            }
        }
    }

    /** Clears the rendering state of the opened document: the extracted text. */
    public void enforcementClear() {
        mChars = null;
    }

    /** Closes the document. */
    public void free() {
        mRenderer = null;
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
                Log.w(TAG, "cannot close document", e);
            }
            mDocument = null;
        }
    }

    /** {width, height} of a page as shown, in points; null when there is no such page. */
    private float[] pageSize(int page) {
        if (mDocument == null || page < 1 || page > mDocument.getNumberOfPages()) {
            return null;
        }
        PDPage pdPage = mDocument.getPage(page - 1);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new float[]{box.getHeight(), box.getWidth()};
        }
        return new float[]{box.getWidth(), box.getHeight()};
    }

    /** Text for an XML element: markup escaped, a line break as &#10;, other controls left out. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '&') {
                sb.append("&amp;");
            } else if (cp == '<') {
                sb.append("&lt;");
            } else if (cp == '>') {
                sb.append("&gt;");
            } else if (cp == '\n') {
                sb.append("&#10;");
            } else if (cp < 0x20 || (cp >= 0xD800 && cp <= 0xDFFF) || cp == 0xFFFE || cp == 0xFFFF) {
                // not allowed in XML
                continue;
            } else {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }

    /** One character of the page text and its box (points, origin top-left, y downwards). */
    private static class TextChar {
        final String text;
        final float left;
        final float top;
        float right;
        final float bottom;

        TextChar(String text, float left, float top, float right, float bottom) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Collects the page text as TextChars instead of writing it: every glyph with its box, a
     * space between words (spanning the gap) and a line break (empty box) after each line.
     * Boxes assume text that runs left to right as shown; text running down the shown page gets
     * boxes of no width.
     */
    private static class CharCollector extends PDFTextStripper {
        final List<TextChar> mChars = new ArrayList<TextChar>();
        /** The space written by writeWordSeparator, whose right edge waits for the next glyph. */
        private TextChar mOpenSpace;

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            for (TextPosition position : textPositions) {
                String unicode = position.getUnicode();
                if (unicode == null || unicode.length() == 0) {
                    continue;
                }
                float left = position.getX();
                float baseline = position.getY();
                // The line's ascent and descent from the font, so that the box spans the line.
                float ascent = position.getHeight();
                float descent = 0;
                PDFontDescriptor descriptor = position.getFont().getFontDescriptor();
                if (descriptor != null) {
                    float size = position.getFontSizeInPt();
                    if (descriptor.getAscent() > 0) {
                        ascent = descriptor.getAscent() / 1000f * size;
                    }
                    if (descriptor.getDescent() < 0) {
                        descent = -descriptor.getDescent() / 1000f * size;
                    }
                }
                if (mOpenSpace != null && left > mOpenSpace.left) {
                    mOpenSpace.right = left;
                }
                mOpenSpace = null;
                mChars.add(new TextChar(unicode, left, baseline - ascent,
                        left + position.getWidth(), baseline + descent));
            }
        }

        @Override
        protected void writeWordSeparator() {
            TextChar last = mChars.isEmpty() ? null : mChars.get(mChars.size() - 1);
            if (last == null) {
                mChars.add(new TextChar(" ", 0, 0, 0, 0));
                return;
            }
            mOpenSpace = new TextChar(" ", last.right, last.top, last.right, last.bottom);
            mChars.add(mOpenSpace);
        }

        @Override
        protected void writeLineSeparator() {
            mOpenSpace = null;
            mChars.add(new TextChar("\n", 0, 0, 0, 0));
        }
    }
}
