package com.bravano.vvportal.viewer.push.viewerloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;
import com.bravano.vvportal.viewer.push.turning.BookActivity;

import org.junit.Test;

public class ViewerLoadingActivityTest extends ReaderTestBase {

    @Test
    public void readingAFreeBookDownloadsItAndShowsItsFirstPage() {
        View detail = openDetail(startApp(), "The Quiet Harbour");
        BookActivity book = tapAndRead(detail, R.id.btn_book_detail_free);

        assertEquals(1, leftPageNo());
        assertEquals("The Quiet Harbour", ((TextView) book.findViewById(R.id.bookName)).getText().toString());
        assertEquals("1/4", ((TextView) book.findViewById(R.id.pageNumber)).getText().toString());
        // the page picture carries the page's printed text
        Bitmap page = pageBitmap(book);
        assertTrue(inkPixels(page) > 100);
    }
}
