/*
 * Exercises a page's embedded links from tap to result. The audio test records every data source
 * the shadow media player is asked to open and drains the services started while the book opened.
 * It then picks out the MediaPlayerService start caused by the tap and compares the file named in
 * that intent with the bytes fetched straight from the server URL. Finally it runs the service by
 * hand and checks that the player received the cached copy. The same test then opens a second
 * book, follows page 1's link to page 3 and taps its full-image link. A second test checks that a
 * page link turns the page, and the link helper finds the visible, laid-out PageLinkBox over the
 * page.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerService;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.turning.BookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The links a page embeds: audio, here over page 1 of "The Quiet Harbour", and a picture
 * and a link to another page, over pages 3 and 1 of "The Little Lantern".
 */
public class PageLinkBoxTest extends ReaderTestBase {

    @Test
    public void tappingAnAudioLinkPlaysTheBooksAudioFile() throws IOException {
        final List<DataSource> played = new ArrayList<>();
        // Each data source the player prepares is recorded. The provider answers every one with
        // the same MediaInfo, a 1000 ms duration and no preparation delay, so preparing always
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Activity home = startApp();
        BookActivity book = tapAndRead(openDetail(home, "The Quiet Harbour"), R.id.btn_book_detail_free);
        waitUntil("the page's audio link", () -> link(book) != null);
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes and returns the oldest recorded start, so looping until
        // null discards everything started while the book was opening.
        while (shadowOf(app).getNextStartedService() != null) {
            // only what the tap starts counts
        }

        tap(link(book));
        Intent play = shadowOf(app).getNextStartedService();
        // Starts aimed at other services are skipped. If no MediaPlayerService start remains, play
        // ends up null and the next assertion fails.
        while (play != null && !MediaPlayerService.class.getName().equals(play.getComponent().getClassName())) {
            // the tap's statistic goes to its own service
            play = shadowOf(app).getNextStartedService();
        }
        assertNotNull(play);
        // The intent carries the media entity under this key, and the first entry of its audio URL
        // list names the local file in its fileName field.
        MediaBaseEntity media = (MediaBaseEntity) play.getSerializableExtra("kAudioParamDataEntity");
        // the book's audio, as downloaded from the server
        byte[] audio = serverFile("http://api.bookportal.example/books/files/bookportal/pdf/b101/b101_audio1.wav");
        // Comparing whole byte arrays shows the file was fully downloaded, not merely named.
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(media.eventAudioUrlArray.get(0).get("fileName"))));

        // the service, as Android starts it, hands that file to the media player
        Robolectric.buildService(MediaPlayerService.class, play).create().startCommand(0, 1);
        waitUntil("the audio to play", () -> MediaPlayerModel.getInstance().getAudioPlaying());
        // A single data source means the player was prepared once, and it must be the model's
        // cached path, whose bytes again match the server file.
        assertEquals(1, played.size());
        String cached = MediaPlayerModel.getInstance().lastAudioCachePath;
        assertEquals(DataSource.toDataSource(cached), played.get(0));
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(cached)));

        // a picture link, over page 3 of "The Little Lantern" (page 1's link turns there), shows
        // the book's picture full screen
        book.onBackPressed();
        home.onBackPressed();
        BookActivity lantern = tapAndRead(openDetail(home, "The Little Lantern"), R.id.btn_book_detail_free);
        waitUntil("page 1's link", () -> link(lantern) != null);
        tap(link(lantern));
        frames(lantern, 800);
        // The wait needs page 3 on the left, a laid-out link there and that link's entity being a
        // full-image event, so page 1's link is not tapped a second time.
        waitUntil("page 3's picture link", () -> leftPageNo() == 3 && link(lantern) != null
                && ((PageLinkBox) link(lantern)).mMediaEntity.eventType == ConstantsSelf.EVENT_FULL_IMAGE);
        tap(link(lantern));
        // The picture counts as drawn only when the full-screen container's first child is an
        // ImageView holding a BitmapDrawable.
        waitUntil("the picture, drawn", () -> {
            ViewGroup picture = (ViewGroup) lantern.findViewById(R.id.rl_fullscreen_image_view);
            return picture != null && picture.getChildCount() > 0
                    && ((ImageView) picture.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
        });
    }

    /**
     * Copies the response body in 8 KB chunks until read returns -1, and try-with-resources closes
     * the stream even if a read throws.
     */
    private static byte[] serverFile(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void tappingALinkToAPageTurnsThere() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Little Lantern"), R.id.btn_book_detail_free);
        waitUntil("the page's link", () -> link(book) != null);
        tap(link(book));
        frames(book, 800);
        // Page 3 must be on the left and its bitmap rendered before the counter is read; "3/3"
        // shows this book has three pages.
        waitUntil("page 3", () -> leftPageNo() == 3 && pageBitmap(book) != null);
        assertEquals("3/3", ((TextView) book.findViewById(R.id.pageNumber)).getText().toString());
    }

    /** The link shown over the page, once it is laid out. */
    private static View link(BookActivity book) {
        // Only visible children with a nonzero width count, so a hidden or not yet laid-out link
        // yields null and callers keep waiting.
        ViewGroup media = (ViewGroup) book.findViewById(R.id.rl_media);
        for (int i = 0; i < media.getChildCount(); i++) {
            View child = media.getChildAt(i);
            if (child instanceof PageLinkBox && child.getVisibility() == View.VISIBLE && child.getWidth() > 0) {
                return child;
            }
        }
        return null;
    }
}
