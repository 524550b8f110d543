/*
 * Shared constants for the download code: integer codes for book and file download states, file
 * types, ordering slots, jump targets and media types, plus the JSON keys, data file names,
 * suffixes and progress weights. The values are plain ints and strings compared by other classes.
 * Within each group the codes differ, but groups reuse the same numbers (FILE_TYPE_FIRST_ZIP and
 * FILE_ORDER_BIG_PDF are both -1). So a value is only meaningful together with the field it came
 * from.
 */
package com.bravano.vvportal.download;

public class DownloadConst {

    public static final String API_BOOK_VIEW_INFO = "getBookInfoById";

    /**
     * Book-level download states; a book is in exactly one of these five values, 0 to 4.
     */
    public static final int BOOK_DOWNLOAD_NO = 0;
    public static final int BOOK_DOWNLOAD_START = 1;
    public static final int BOOK_DOWNLOAD_STOP = 2;
    public static final int BOOK_DOWNLOAD_OK = 3;
    public static final int BOOK_DOWNLOAD_WAIT = 4;
    public static final int BOOK_INFO_STATUS_NOT_GET_INFO = 0;
    public static final int BOOK_INFO_STATUS_HAS_GET_INFO = 1;
    public static final int BOOK_UPDATE_STATUS_NOT_NEED_UPDATE = 0;
    public static final int BOOK_UPDATE_STATUS_NEED_UPDATE = 1;
    public static final int FILE_DOWNLOAD_NO = 0;
    public static final int FILE_DOWNLOAD_OK = 1;
    /**
     * Ordering slots for special files use negative values from -1 to -7, so they sort ahead of
     * any non-negative order number.
     */
    public static final int FILE_TYPE_FIRST_ZIP = -1;
    public static final int FILE_ORDER_BIG_PDF = -1;
    public static final int FILE_ORDER_FIRST_PAGE_VIDEO_IMAGE = -2;
    public static final int FILE_ORDER_FIRST_PAGE_IMAGE = -3;
    public static final int FILE_ORDER_FIRST_PAGE_TEXT = -4;
    public static final int FILE_ORDER_BIG_ZIP_MAP = -5;
    public static final int FILE_ORDER_FONT = -6;
    public static final int FILE_ORDER_FIRST_ZIP = -7;
    /**
     * Small offsets added to a base order value for audio, video and parsed-PDF entries, giving
     * each a slot next to its base.
     */
    public static final int FILE_ORDER_AUDIO_PLUS_VALUE = 1;
    public static final int FILE_ORDER_VIDEO_PLUS_VALUE = 2;
    public static final int FILE_ORDER_BIG_PDF_PARSE_PLUS_VALUE = 3;
    /**
     * File type codes; DownloadTool.getServerUrl appends MEDIA_CRYPT_SUFFIX to the download URL
     * for IMAGE (4), TEXT (6) and AUDIO (7).
     */
    public static final int FILE_TYPE_FONT = 1;
    public static final int FILE_TYPE_IMAGE = 4;
    public static final int FILE_TYPE_VIDEO_IMAGE = 5;
    public static final int FILE_TYPE_TEXT = 6;
    public static final int FILE_TYPE_AUDIO = 7;
    public static final int FILE_TYPE_VIDEO = 8;
    public static final int FILE_TYPE_BIG_PDF_MAP = 9;
    public static final int FILE_TYPE_BIG_AUTH_MAP = 10;
    public static final int FILE_TYPE_BIG_AUTH = 11;
    public static final int FILE_TYPE_BIG_PDF = 12;
    public static final int FILE_TYPE_BIG_PDF_PARSE = 13;
    public static final int FILE_TYPE_SINGLE_PDF = 14;
    public static final int FILE_TYPE_BIG_ZIP = 15;
    public static final int JUMP_TYPE_NONE = 0;
    public static final int JUMP_TYPE_PDF = 1;
    public static final int JUMP_TYPE_MEDIA = 2;
    /**
     * Extra keys carried when a jump finishes, naming the event type, target page, link and media
     * item.
     */
    public static final String JUMP_FINISH_KEY_EVENT_TYPE = "jumpEventType";
    public static final String JUMP_FINISH_KEY_PAGE_NUM = "jumpPageNo";
    public static final String JUMP_FINISH_KEY_LINK_ID = "jumpLinkId";
    public static final String JUMP_FINISH_KEY_MEDIA_ID = "jumpMediaId";
    public static final String JUMP_SINGLE_VIDEO_PROGRESS = "jumpSingleVideoProgress";
    public static final String JUMP_SINGLE_VIDEO_LINK_ID = "jumpSingleVideoLinkId";
    public static final int REQUEST_SUCCESS = 1;
    public static final int SERVER_HAVING_COVER = 1;
    public static final int SERVER_MENU_VISIBLE = 2;
    /**
     * Names of the plain-text data files a downloaded book provides for menu, media, links, page
     * background music and link settings.
     */
    public static final String MENU_DATA_FILE = "menu.txt";
    public static final String MEDIA_DATA_FILE = "media.txt";
    public static final String LINK_DATA_FILE = "link.txt";
    public static final String PAGE_BGM_DATA_FILE = "pageBgm.txt";
    public static final String LINK_SETTING_DATA_FILE = "linkSetting.txt";

    public static final String TEXT_DECODE_SUFFIX = ".decode";
    public static final String VIDEO_IMG_FILE_SUFFIX = ".jpg";
    /**
     * Appended to server URLs for encrypted media; see DownloadTool.getServerUrl.
     */
    public static final String MEDIA_CRYPT_SUFFIX = ".crypt";

    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_IMAGE = 3;
    public static final int MEDIA_TYPE_TEXT = 4;

    /**
     * Progress weights: 3 + 5 + 6 + 36 + 50 add up to 100.
     */
    public static final int DEFAULT_PROGRESS = 3;
    public static final int FONT_PROGRESS = 5;

    public static final int BIG_ZIP_PROGRESS = 6;
    public static final int PDF_PROGRESS = 36;
    public static final int MEDIA_PROGRESS = 50;

    /**
     * Float copies of PDF_PROGRESS and MEDIA_PROGRESS, so dividing by them gives a fraction rather
     * than an integer quotient.
     */
    public static final float PDF_PROGRESS_DIVIDE = 36f;
    public static final float MEDIA_PROGRESS_DIVIDE = 50f;

    public static final String MEDIA_PASSWORD = "MEDIA_PASSWORD_PLACEHOLDER";
}
