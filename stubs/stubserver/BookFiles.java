package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files of one book as the app downloads them from
 * {@code speedUrl + "/files/<company_identifier>/pdf/<book_identifier>/<name>"} (the names are the
 * ones getBookInfoById sends). They are made from the book's entry in the data file (its
 * "texts", one per page, its "audio" and its "links") the first time one is asked for, and kept in
 * memory. Nothing is encrypted: the app's stand-ins for the vendor libraries only join and copy
 * bytes.
 *
 * <p>For the book identifier {@code <id>} with N pages (the data file's "pages"):
 * <ul>
 * <li>Page PDF i (1..N, not served by itself): a one-page PDF of the book's page size
 *     ("width" x "height" points) showing texts[i-1] in Helvetica (a standard 14 font, not
 *     embedded), with the book name and "i / N" at the foot. It is cut in two: its first
 *     {@link #AUTH_SLICE_SIZE} bytes (the "auth slice") and the rest (the "body"); the app
 *     rebuilds the page PDF as slice followed by body (FRCDocument reads the slice, FDCDocument
 *     puts it in front of the body).</li>
 * <li>{@code <id>_auth.dat}: the N auth slices, page 1 first, back to back.</li>
 * <li>{@code <id>.pdf}: the N bodies, page 1 first, back to back (not a PDF by itself; the app
 *     fetches one body at a time with a Range request).</li>
 * <li>{@code <id>_auth_map.json} and {@code <id>_pdf_map.json}: where each page's piece lies in
 *     those two files, as DownloadTool.parseBigFileMap reads it:
 *     {@code {"md5","filesize","pagenumber":N,"pages":[{"page":i,"start","end","md5"}]}}, with
 *     start and end byte offsets, end inclusive, and md5 values in lower-case hex.</li>
 * <li>{@code <id>_keya.zip} (the big zip): {@code <id>_auth.dat}, {@code <id>_auth_map.json}
 *     and {@code <id>_pdf_map.json} at its root.</li>
 * <li>{@code <id>_first.zip}: {@code 1.pdf}, page 1's whole PDF (slice and body joined), so
 *     the first page can be shown before the big files are in.</li>
 * <li>{@code <id>_font.zip}: one text file, {@code font.txt}; the pages use only a standard 14
 *     font, so there is no font file to install.</li>
 * <li>{@code <id>_media.zip}: the viewer's data files at its root, all JSON:
 *     {@code linkSetting.txt} ([]), {@code pageBgm.txt} ([]), {@code menu.txt} (one level-1
 *     entry per page, its text the page's text), {@code link.txt} (an object; under "1" one
 *     rectangle link per audio entry, covering its whole page (positions and sizes are in
 *     millionths of the page), that plays the audio: show type
 *     1, event type 2, event value [{media_id, start "0", end "0"}]; then one whole-page link
 *     per entry of the data file's "links", show type 1, by its key: "goto" event type 1 (turn
 *     to a page), event value the page number; "url" 7, the address; "service" 10, the
 *     service's id and "url" joined by "&amp;qiuheti&amp;"; "image", "text" or "video" 5, 6 or 4
 *     (full screen), the id of a media entry made for it, numbered after the audio; links
 *     that share a page split it into bands, top to bottom) and {@code media.txt} (one
 *     entry per audio: media type 1, media_file {@code <id>_audio<k>.wav}, its size; then one
 *     per image, text or video link: media type 3, 4 or 2, {@code <id>_media<k>.png}, {@code .txt}
 *     or {@code .mp4}, k its place in media.txt).</li>
 * <li>{@code <id>_audio<k>.wav}, also as {@code <id>_audio<k>.wav.crypt} (the name the app asks
 *     for, it adds ".crypt" to audio, image and text files): a one-second 440 Hz tone, 8 kHz
 *     16-bit mono PCM WAV. Audio entry k is the data file's "audio"[k-1] =
 *     {"id": media id, "page": page of its link}.</li>
 * <li>{@code <id>_media<k>.png.crypt}: a plain picture (Png); {@code <id>_media<k>.txt.crypt}:
 *     the link's "text" in UTF-8; {@code <id>_media<k>.mp4}: a line of text standing for a video
 *     (the app adds no ".crypt" to videos).</li>
 * </ul>
 */
final class BookFiles {

    /** Length of each page's auth slice, the head of the page PDF. */
    static final int AUTH_SLICE_SIZE = 128;

    /**
     * A link's position and size are in millionths of the page (the viewer divides them by
     * 1000000, MediaManagerInterface); this is the whole width or height.
     */
    static final int WHOLE_PAGE = 1000000;

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Files of each book made so far, by book identifier, then by name. */
    private final Map<String, Map<String, byte[]>> mBooks = new HashMap<>();

    /**
     * The file with this name in the book's directory, or null when the book has none. The book
     * is the data file's entry; services are the data file's "services" (a service link's address).
     */
    synchronized byte[] file(Map<String, Object> book, List<?> services, String name) {
        String id = String.valueOf(book.get("identifier"));
        Map<String, byte[]> files = mBooks.get(id);
        if (files == null) {
            try {
                files = build(book, services, id);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mBooks.put(id, files);
        }
        return files.get(name);
    }

    /**
     * Sends a file: 200 with the whole file without a Range header, 206 with Content-Range for
     * "bytes=a-b", "bytes=a-" or "bytes=-n", 416 when the range starts past the end.
     */
    static void send(HttpExchange ex, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = data.length - 1;
        int code = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    // the last n bytes
                    from = Math.max(0, data.length - (int) Math.min(Long.parseLong(m.group(2)), data.length));
                } else {
                    long start = Long.parseLong(m.group(1));
                    if (start >= data.length) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                        ex.sendResponseHeaders(416, -1);
                        return;
                    }
                    from = (int) start;
                    if (!m.group(2).isEmpty()) {
                        to = (int) Math.min(Long.parseLong(m.group(2)), data.length - 1L);
                    }
                }
                if (to < from) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
        }
        int length = to - from + 1;
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        if (length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data, from, length);
            out.close();
        }
    }

    private static Map<String, byte[]> build(Map<String, Object> book, List<?> services, String id) throws IOException {
        int pages = (int) number(book.get("pages"));
        float width = number(book.get("width")) > 0 ? number(book.get("width")) : PDRectangle.A4.getWidth();
        float height = number(book.get("height")) > 0 ? number(book.get("height")) : PDRectangle.A4.getHeight();
        String name = String.valueOf(book.get("name"));
        List<?> texts = book.get("texts") instanceof List ? (List<?>) book.get("texts") : new ArrayList<>();
        int bookId = (int) number(book.get("id"));

        Map<String, byte[]> files = new LinkedHashMap<>();

        // Page PDFs, cut into auth slices and bodies.
        ByteArrayOutputStream auth = new ByteArrayOutputStream();
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        List<Object> authPages = new ArrayList<>();
        List<Object> pdfPages = new ArrayList<>();
        byte[] firstPage = null;
        for (int i = 1; i <= pages; i++) {
            String text = i <= texts.size() ? String.valueOf(texts.get(i - 1)) : "Page " + i;
            byte[] pdf = pagePdf(width, height, text, name + "  " + i + " / " + pages);
            if (i == 1) {
                firstPage = pdf;
            }
            int cut = Math.min(AUTH_SLICE_SIZE, pdf.length);
            authPages.add(mapPage(i, auth.size(), pdf, 0, cut));
            auth.write(pdf, 0, cut);
            pdfPages.add(mapPage(i, bodies.size(), pdf, cut, pdf.length - cut));
            bodies.write(pdf, cut, pdf.length - cut);
        }
        byte[] authData = auth.toByteArray();
        byte[] pdfData = bodies.toByteArray();
        files.put(id + ".pdf", pdfData);

        Map<String, byte[]> keya = new LinkedHashMap<>();
        keya.put(id + "_auth.dat", authData);
        keya.put(id + "_auth_map.json", utf8(Json.write(map(authData, pages, authPages))));
        keya.put(id + "_pdf_map.json", utf8(Json.write(map(pdfData, pages, pdfPages))));
        files.put(id + "_keya.zip", zip(keya));

        Map<String, byte[]> first = new LinkedHashMap<>();
        if (firstPage != null) {
            first.put("1.pdf", firstPage);
        }
        files.put(id + "_first.zip", zip(first));

        Map<String, byte[]> font = new LinkedHashMap<>();
        font.put("font.txt", utf8("The pages use Helvetica, a PDF standard 14 font; there is no font file.\n"));
        files.put(id + "_font.zip", zip(font));

        // Audio files and the viewer's data files.
        List<Object> media = new ArrayList<>();
        List<Map<String, Object>> links = new ArrayList<>();
        int lastMediaId = 0;
        List<?> audio = book.get("audio") instanceof List ? (List<?>) book.get("audio") : new ArrayList<>();
        for (int k = 1; k <= audio.size(); k++) {
            Map<?, ?> a = audio.get(k - 1) instanceof Map ? (Map<?, ?>) audio.get(k - 1) : new HashMap<>();
            int mediaId = a.get("id") != null ? (int) number(a.get("id")) : k;
            lastMediaId = Math.max(lastMediaId, mediaId);
            int page = a.get("page") != null ? (int) number(a.get("page")) : 1;
            String file = id + "_audio" + k + ".wav";
            byte[] wav = wav();
            files.put(file, wav);
            files.put(file + ".crypt", wav);

            media.add(mediaRow(bookId, mediaId, 1, file, wav));

            Map<String, Object> segment = new LinkedHashMap<>();
            segment.put("media_id", mediaId);
            segment.put("start", "0");
            segment.put("end", "0");
            List<Object> segments = new ArrayList<>();
            segments.add(segment);
            links.add(wholePageLink(k, bookId, page, 2, segments));
        }
        // The data file's "links" [{"page", and "goto", "url", "service", "image", "text" or "video"}].
        List<?> dataFileLinks = book.get("links") instanceof List ? (List<?>) book.get("links") : new ArrayList<>();
        for (Object o : dataFileLinks) {
            Map<?, ?> dataLink = o instanceof Map ? (Map<?, ?>) o : new HashMap<>();
            int eventType = 1;
            String eventValue = String.valueOf((int) number(dataLink.get("goto")));
            if (dataLink.get("url") != null) {
                eventType = 7;
                eventValue = String.valueOf(dataLink.get("url"));
            } else if (dataLink.get("service") != null) {
                // the service's id and address, as BookActivity.onLinkToService splits them
                eventType = 10;
                eventValue = (int) number(dataLink.get("service")) + "&qiuheti&";
                for (Object s : services) {
                    if (s instanceof Map && number(((Map<?, ?>) s).get("id")) == number(dataLink.get("service"))) {
                        eventValue += ((Map<?, ?>) s).get("url");
                    }
                }
            } else if (dataLink.get("image") != null || dataLink.get("text") != null || dataLink.get("video") != null) {
                // a media file the link shows full screen; the event value is its media id
                String file = id + "_media" + (media.size() + 1);
                byte[] data;
                int mediaType;
                if (dataLink.get("image") != null) {
                    eventType = 5;
                    mediaType = 3;
                    file += ".png";
                    data = Png.cover(file, 320, 240);
                } else if (dataLink.get("text") != null) {
                    eventType = 6;
                    mediaType = 4;
                    file += ".txt";
                    data = utf8(String.valueOf(dataLink.get("text")));
                } else {
                    eventType = 4;
                    mediaType = 2;
                    file += ".mp4";
                    data = utf8("A placeholder for a video; nothing plays it here.\n");
                }
                // the app adds ".crypt" to the names of images and texts, not videos
                files.put(mediaType == 2 ? file : file + ".crypt", data);
                media.add(mediaRow(bookId, ++lastMediaId, mediaType, file, data));
                eventValue = String.valueOf(lastMediaId);
            }
            links.add(wholePageLink(links.size() + 1, bookId, (int) number(dataLink.get("page")), eventType, eventValue));
        }
        // Links that share a page split it into bands, one under another in their order.
        Map<Object, Integer> onPage = new HashMap<>();
        for (Map<String, Object> link : links) {
            onPage.merge(link.get("link_page"), 1, Integer::sum);
        }
        Map<Object, Integer> placed = new HashMap<>();
        for (Map<String, Object> link : links) {
            int band = WHOLE_PAGE / onPage.get(link.get("link_page"));
            link.put("link_position_y", band * (placed.merge(link.get("link_page"), 1, Integer::sum) - 1));
            link.put("link_position_h", band);
        }
        List<Object> menu = new ArrayList<>();
        for (int i = 1; i <= pages; i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("menu_book_id", bookId);
            m.put("menu_level", 1);
            m.put("menu_page", i);
            m.put("menu_order", i);
            m.put("menu_value", i <= texts.size() ? String.valueOf(texts.get(i - 1)) : "Page " + i);
            menu.add(m);
        }
        Map<String, Object> linkGroups = new LinkedHashMap<>();
        if (!links.isEmpty()) {
            linkGroups.put("1", links);
        }
        Map<String, byte[]> data = new LinkedHashMap<>();
        data.put("linkSetting.txt", utf8("[]"));
        data.put("pageBgm.txt", utf8("[]"));
        data.put("menu.txt", utf8(Json.write(menu)));
        data.put("link.txt", utf8(Json.write(linkGroups)));
        data.put("media.txt", utf8(Json.write(media)));
        files.put(id + "_media.zip", zip(data));
        return files;
    }

    /** A one-page PDF: text at the top, foot at the bottom, both in Helvetica. */
    private static byte[] pagePdf(float width, float height, String text, String foot) throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage(new PDRectangle(width, height));
            doc.addPage(page);
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            float margin = 50;
            float size = 24;
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.beginText();
            cs.setFont(font, size);
            cs.setLeading(size * 1.3f);
            cs.newLineAtOffset(margin, height - margin - size);
            for (String line : wrap(font, size, text, width - 2 * margin)) {
                cs.showText(line);
                cs.newLine();
            }
            cs.endText();
            cs.beginText();
            cs.setFont(font, 10);
            cs.newLineAtOffset(margin, margin / 2);
            cs.showText(foot);
            cs.endText();
            cs.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } finally {
            doc.close();
        }
    }

    /** The text in lines no wider than width, broken at spaces. */
    private static List<String> wrap(PDType1Font font, float size, String text, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(next) / 1000 * size > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        lines.add(line.toString());
        return lines;
    }

    private static Map<String, Object> mapPage(int page, long start, byte[] data, int offset, int length) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("page", page);
        p.put("start", start);
        p.put("end", start + length - 1);
        p.put("md5", md5(data, offset, length));
        return p;
    }

    private static Map<String, Object> map(byte[] data, int pages, List<Object> pageList) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("md5", md5(data, 0, data.length));
        m.put("filesize", data.length);
        m.put("pagenumber", pages);
        m.put("pages", pageList);
        return m;
    }

    /** A zip of the files, stored (not deflated) so every entry has its sizes in its header. */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] data = e.getValue();
            ZipEntry entry = new ZipEntry(e.getKey());
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    /** One second of a 440 Hz tone: 8 kHz, 16-bit, mono PCM in a WAV file. */
    private static byte[] wav() {
        int rate = 8000;
        int samples = rate;
        int dataSize = samples * 2;
        byte[] b = new byte[44 + dataSize];
        putAscii(b, 0, "RIFF");
        putInt(b, 4, 36 + dataSize);
        putAscii(b, 8, "WAVE");
        putAscii(b, 12, "fmt ");
        putInt(b, 16, 16);
        putShort(b, 20, 1); // PCM
        putShort(b, 22, 1); // mono
        putInt(b, 24, rate);
        putInt(b, 28, rate * 2);
        putShort(b, 32, 2);
        putShort(b, 34, 16);
        putAscii(b, 36, "data");
        putInt(b, 40, dataSize);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - 1 - i) / 400.0);
            int v = (int) Math.round(Math.sin(2 * Math.PI * 440 * i / rate) * 8000 * fade);
            putShort(b, 44 + i * 2, v);
        }
        return b;
    }

    private static void putAscii(byte[] b, int at, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, at, a.length);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static String md5(byte[] data, int offset, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, offset, length);
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A media.txt row: media type 1 audio, 2 video, 3 image, 4 text (BookMedia). */
    private static Map<String, Object> mediaRow(int bookId, int mediaId, int mediaType, String file, byte[] data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("media_book_id", bookId);
        m.put("media_id", mediaId);
        m.put("media_type", mediaType);
        m.put("media_size", data.length);
        m.put("media_file", file);
        return m;
    }

    /**
     * A link.txt row: a link over the whole page, with its event (PageLinkBox.clickLink: 1 turns
     * to a page, 2 plays audio, 4 opens a video, 5 an image, 6 a text, 7 a web address, 10 a
     * service).
     */
    private static Map<String, Object> wholePageLink(int id, int bookId, int page, int eventType, Object eventValue) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("link_id", id);
        link.put("link_book_id", bookId);
        link.put("link_page", page);
        link.put("link_position_x", 0);
        link.put("link_position_y", 0);
        link.put("link_position_w", WHOLE_PAGE);
        link.put("link_position_h", WHOLE_PAGE);
        link.put("link_show_type", 1);
        link.put("link_show_value", "");
        link.put("link_event_type", eventType);
        link.put("link_event_value", eventValue);
        link.put("link_font_color", "000000");
        link.put("link_font_size", 0);
        link.put("link_order", id);
        return link;
    }

    private static float number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).floatValue();
        }
        try {
            return v == null ? 0 : Float.parseFloat(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
