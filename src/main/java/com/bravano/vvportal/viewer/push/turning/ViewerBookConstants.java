/*
 * Shared viewer constants: broadcast action names and the extra keys sent with them, page-image
 * and thumbnail cache-key builders, zoom levels and image MIME strings. ViewerBookState builds its
 * zoom steps from the zoom values defined here.
 */
package com.bravano.vvportal.viewer.push.turning;

public class ViewerBookConstants {

    public static final String DEF_PAGE_IMG_KEY = "default_page_image_key";
    public static final String DEF_THUMBNAIL_IMG_KEY = "default_thumbnail_image_key";
    public static final String BROADCAST_VIEWER_SEARCH_ONE_PAGE_END = "com.bravano.vvportal.viewer.search.one.page.end";
    public static final String BROADCAST_DOWNLOAD_PDF_JUMP_OVER = "com.bravano.vvportal.viewer.download.pdf.jump.over";
    public static final String BROADCAST_DOWNLOAD_IMG_JUMP_OVER = "com.bravano.vvportal.viewer.download.img.jump.over";
    public static final String BROADCAST_DOWNLOAD_MEDIA_JUMP_OVER = "com.bravano.vvportal.viewer.download.media.jump.over";

    public static final String KEY_SEARCH_WORD = "kSearchWord";
    public static final String KEY_SEARCH_ONE_PAGE_SESULT = "kSearchOnePageResult";

    public static final String BROADCAST_USER_LOGIN_CLICK = "com.bravano.vvportal.viewer.user.login.click";
    public static final String BROADCAST_DOWNLOAD_SINGLE_VIDEO_PROGRESS = "com.bravano.vvportal.viewer.download.single.video.progress";
    public static final String BROADCAST_DOWNLOAD_BIG_ZIP_OVER = "com.bravano.vvportal.viewer.download.big.zip.over";
    public static final String BROADCAST_USER_BUY_CLICK = "com.bravano.vvportal.viewer.user.buy.click";

    //放大缩小
    public static final float MIN_ZOOM_VALUE = 1f;
    public static final float DRAW_ZOOM_VALUE = 2f;
    public static final float MAX_ZOOM_VALUE = 4f;
    /**
     * Works out to 2 / 1 = 2, the factor between the drawing zoom and the unzoomed view.
     */
    public static final float DRAW_SCALE = DRAW_ZOOM_VALUE / MIN_ZOOM_VALUE;

    public static final int LOW_TURN_PAGE_DELAY = 500;

    /**
     * MIME type strings for image content, with an empty string for an unrecognised type.
     */
    public abstract static class ImageType {
        public static final String PNG = "image/png";
        public static final String GIF = "image/gif";
        public static final String JPEG = "image/jpeg";
        public static final String TIFF = "image/tiff";
        public static final String UNKNOWN = "";
    }

    /**
     * 获取阅读中页面图片的缓存key
     */
    public static String getPageImageCacheKey(int bookId, int pageNo,
                                              boolean haveCover, boolean isLandscape) {
        // The key includes both layout flags, so one page is cached separately per cover layout
        // and orientation; book 12, page 3, with a cover, in portrait gives "12_3_true_false".
        return String.format("%d_%d_%b_%b", bookId, pageNo, haveCover, isLandscape);
    }

    /**
     * 获取目录缩略图的缓存key
     */
    public static String getThumbnailImageCacheKey(int bookId, int pageNo) {
        // The key has no layout flags, so one thumbnail is kept per page whatever the orientation;
        // book 12, page 3 gives "12_3".
        return String.format("%d_%d", bookId, pageNo);
    }

    /**
     * Intent extra keys and broadcast actions for audio playback: reporting current info, changing
     * time, volume and foreground/background mode, decode success and pause.
     */
    public static final String KEY_AUDIO_PARAM_CURRENT_INFO = "kAudioParamCurrentInfo";
    public static final String BROADCAST_AUDIO_INFO_REQUEST = "com.bravano.vvportal.viewer.media.audio.info.request";
    public static final String BROADCAST_AUDIO_INFO_RESPONSE = "com.bravano.vvportal.viewer.media.audio.info.responst";

    public static final String KEY_AUDIO_PARAM_URL_INDEX = "kAudioParamUrlIdx";
    public static final String KEY_AUDIO_PARAM_DATA_ENTITY = "kAudioParamDataEntity";
    public static final String KEY_AUDIO_PARAM_LINK_ID = "kAudioParamLinkId";
    public static final String KEY_AUDIO_PARAM_CHANGE_TIME = "kAudioParamChangeTime";
    public static final String BROADCAST_AUDIO_CHANGE_TIME = "com.bravano.vvportal.viewer.media.audio.change.time";
    public static final String KEY_AUDIO_PARAM_CHANGE_VOLUME = "kAudioParamChangeVolume";
    public static final String BROADCAST_AUDIO_CHANGE_VOLUME = "com.bravano.vvportal.viewer.media.audio.change.volume";

    public static final String KEY_AUDIO_PARAM_IS_BACK_MODE = "kAudioParamIsBackMode";
    public static final String BROADCAST_AUDIO_CHANGE_BACK_FRONT_MODE = "com.bravano.vvportal.viewer.media.audio.change.back.front.mode";

    public static final String BROADCAST_AUDIO_DECODE_SUCCESS = "com.bravano.vvportal.viewer.media.audio.decode.alipaySuccess";

    public static final String BROADCAST_AUDIO_PAUSE = "com.bravano.vvportal.viewer.media.audio.pause";
}
