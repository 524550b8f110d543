package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;

/**
 * Image urls and image helpers.
 * <p>
 * The server sends every picture field (book_cover_url, series_cover_pad_x/y_url,
 * series_thumhmail_url, channel_cover_url, user_logo_url) either as an absolute http(s) url,
 * which is used unchanged, or as a path relative to a fixed place:
 * <pre>
 * book cover     &lt;speedUrl&gt;/files/&lt;companyIdentifier&gt;/pdf/&lt;bookIdentifier&gt;/&lt;cover&gt;   (beside the book's files)
 * series cover   &lt;speedUrl&gt;/files/&lt;companyIdentifier&gt;/series/&lt;seriesIdentifier&gt;/&lt;cover&gt;
 * channel cover  &lt;speedUrl&gt;/files/&lt;companyIdentifier&gt;/channel/&lt;channelIdentifier&gt;/&lt;seriesIdentifier&gt;/&lt;channelCover&gt;
 * user avatar    Const.USER_LOGO_URL + &lt;user_logo_url&gt;
 * </pre>
 * speedUrl is the file server from the setToken response. The server keeps one picture per
 * field, so the size, orientation and banner arguments select no variant; they tell which
 * view asks. An empty field gives "", which makes a NetworkImageView show its default image.
 */
public final class ImageTool {

    private ImageTool() {
    }

    /**
     * @param size 1 phone cover, 2 pad cover, 3 big cover
     */
    public static String getBookCoverUrl(String companyIdentifier, String identifier, String cover, int size) {
        return buildUrl(cover, "files/" + companyIdentifier + "/pdf/" + identifier + "/");
    }

    /**
     * @param isLand whether the screen is in landscape
     */
    public static String getSeriesCoverUrl(boolean isLand, String companyIdentifier, String identifier, String cover) {
        return buildUrl(cover, "files/" + companyIdentifier + "/series/" + identifier + "/");
    }

    /**
     * @param bigBanner whether the picture fills a big banner
     * @param isLand    whether the screen is in landscape
     */
    public static String getChannelCoverUrl(boolean bigBanner, boolean isLand, String companyIdentifier,
                                            String channelIdentifier, String seriesIdentifier, String channelCover) {
        return buildUrl(channelCover, "files/" + companyIdentifier + "/channel/" + channelIdentifier + "/" + seriesIdentifier + "/");
    }

    /**
     * Avatar of the current member; "" when the member has none.
     */
    public static String getUserHeadUrl() {
        if (MyApplication.instance.member == null) {
            return "";
        }
        String logo = MyApplication.instance.member.logoUrl;
        if (isEmptyValue(logo)) {
            return "";
        }
        if (isAbsolute(logo)) {
            return logo;
        }
        return Const.USER_LOGO_URL + stripLeadingSlash(logo);
    }

    /**
     * Loads url into the view through the app's ImageLoader, with the placeholder shown while
     * loading and on failure.
     *
     * @param normalCover true for book and series covers (book placeholder), false for big
     *                    covers and package channel covers (plain grey placeholder)
     */
    public static void setImageUrl(NetworkImageView view, String url, boolean normalCover) {
        if (view == null) return;
        int placeholder = normalCover ? R.mipmap.bg_book_def_cover : R.drawable.bg_big_cover_def;
        view.setDefaultImageResId(placeholder);
        view.setErrorImageResId(placeholder);
        view.setImageUrl(url == null ? "" : url, MyApplication.instance.mImageLoader);
    }

    /**
     * Blurred copy of src for backgrounds: src is scaled down by scale (which also softens it and
     * makes the blur cheap), then box-blurred three times with the radius, close to a Gaussian
     * blur. src itself is left untouched. Returns null for a null or recycled src.
     *
     * @param radius blur radius in pixels of the scaled-down picture
     * @param scale  scale-down factor, at least 1
     */
    public static Bitmap doBlur(Bitmap src, int radius, int scale) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        if (scale < 1) scale = 1;
        int w = Math.max(1, src.getWidth() / scale);
        int h = Math.max(1, src.getHeight() / scale);

        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        // a scaled bitmap of the same size may be src itself, so always work on a copy
        Bitmap out = small.copy(Bitmap.Config.ARGB_8888, true);
        if (small != src) {
            small.recycle();
        }
        if (radius < 1) {
            return out;
        }

        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // rows, then columns
            for (int y = 0; y < h; y++) {
                boxBlurLine(pixels, temp, y * w, 1, w, radius);
            }
            for (int x = 0; x < w; x++) {
                boxBlurLine(temp, pixels, x, w, h, radius);
            }
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Moving average of one row or column (length pixels starting at start, step apart) with a
     * window of radius on each side; pixels beyond the ends repeat the edge pixel.
     */
    private static void boxBlurLine(int[] in, int[] out, int start, int step, int length, int radius) {
        int window = radius * 2 + 1;
        int a = 0, r = 0, g = 0, b = 0;
        for (int i = -radius; i <= radius; i++) {
            int p = in[start + clamp(i, length) * step];
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
            int pOut = in[start + clamp(i - radius, length) * step];
            int pIn = in[start + clamp(i + radius + 1, length) * step];
            a += (pIn >>> 24) - (pOut >>> 24);
            r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
            g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
            b += (pIn & 0xff) - (pOut & 0xff);
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static String buildUrl(String value, String relativeDir) {
        if (isEmptyValue(value)) {
            return "";
        }
        if (isAbsolute(value)) {
            return value;
        }
        return MyApplication.instance.appInfo.speedUrl + "/" + relativeDir + stripLeadingSlash(value);
    }

    private static boolean isEmptyValue(String value) {
        // "null" is what JSON optString gives for a null field
        return TextUtils.isEmpty(value) || "null".equals(value);
    }

    private static boolean isAbsolute(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static String stripLeadingSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
