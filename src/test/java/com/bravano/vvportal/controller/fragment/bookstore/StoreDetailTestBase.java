package com.bravano.vvportal.controller.fragment.bookstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Series;

import org.junit.After;
import org.robolectric.annotation.ConscryptMode;

/**
 * The store (app type 3) as a user reaches it: search from the Recommend page, a book's detail
 * from a search result, a series from the Recommend banner. Helpers find fragments through the
 * activity's managers and tap the real views.
 * <p>
 * Conscrypt is off: with Robolectric's Conscrypt as the first security provider, an https call
 * to the stand-in server (the app's purchase list, for one) never completes its handshake, and
 * the JDK's own TLS fails to start.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StoreDetailTestBase extends AppTestBase {

    protected BookStoreActivity home;
    private NetworkInfo savedNetwork;

    protected void startStore() {
        server.setAppType(3);
        home = (BookStoreActivity) startApp();
    }

    /**
     * Ends the test's store screen as Android would on leaving the app, so that its fragments'
     * broadcast receivers (kept in the process-wide LocalBroadcastManager) don't answer the next
     * test's broadcasts.
     */
    @After
    public void closeStore() {
        if (savedNetwork != null) {
            setNetwork(true);
        }
        if (home != null) {
            Instrumentation instrumentation = new Instrumentation();
            instrumentation.callActivityOnPause(home);
            instrumentation.callActivityOnStop(home);
            instrumentation.callActivityOnDestroy(home);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Turns the device's network off or back on, as the app's networkIsAvailable sees it. */
    protected void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            shadowOf(cm).setActiveNetworkInfo(savedNetwork);
            savedNetwork = null;
        } else {
            savedNetwork = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** The newest added fragment of the class, searched through every child manager, or null. */
    protected <T extends Fragment> T newest(Class<T> cls) {
        return newest(home.getFragmentManager(), cls);
    }

    private static <T extends Fragment> T newest(FragmentManager fm, Class<T> cls) {
        T found = null;
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isAdded() && !f.isRemoving()) {
                found = cls.cast(f);
            }
            T inner = newest(f.getChildFragmentManager(), cls);
            if (inner != null) {
                found = inner;
            }
        }
        return found;
    }

    /** Waits for a fragment of the class to be added and given its view. */
    protected <T extends Fragment> T waitFor(final Class<T> cls) {
        waitUntil(cls.getSimpleName(), () -> newest(cls) != null && newest(cls).getView() != null);
        return newest(cls);
    }

    /** The text a user sees on a fragment's page. */
    protected static String text(Fragment f) {
        return visibleText(f.getView());
    }

    protected static <V extends View> V view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** Taps the search button of the Recommend page's title bar. */
    protected SearchFragment openSearchFromRecommend() {
        RecommendFragment rec = waitFor(RecommendFragment.class);
        tap(view(rec, R.id.btn_rec_search));
        return waitFor(SearchFragment.class);
    }

    /** Types the word into the search box and taps the search button. */
    protected static void search(SearchFragment f, String word) {
        ((EditText) view(f, R.id.et_search)).setText(word);
        tap(view(f, R.id.btn_search_search_title));
    }

    /** Waits until the search page shows its count line with results. */
    protected static RecyclerView waitForResults(final SearchFragment f, final String countText) {
        waitUntil("results: " + countText, () -> {
            TextView count = f.getView().findViewById(R.id.tv_search_result_count);
            return count != null && count.isShown() && count.getText().toString().equals(countText);
        });
        RecyclerView rv = view(f, R.id.rv_search_result);
        waitUntil("result rows", () -> rv.getChildCount() > 0);
        return rv;
    }

    /** Searches from Recommend for the word and taps the result row that names the book. */
    protected BookDetailFragment openBookBySearch(String word, String bookName) {
        SearchFragment s = openSearchFromRecommend();
        search(s, word);
        waitUntil("a row for " + bookName, () -> {
            RecyclerView rv = view(s, R.id.rv_search_result);
            return rv != null && rowOf(rv, bookName) != null;
        });
        tap(rowOf(view(s, R.id.rv_search_result), bookName));
        return waitForDetail(bookName);
    }

    /** Waits for the newest book detail page to show the named book. */
    protected BookDetailFragment waitForDetail(final String bookName) {
        waitUntil("detail of " + bookName, () -> {
            BookDetailFragment d = newest(BookDetailFragment.class);
            if (d == null || d.getView() == null) {
                return false;
            }
            TextView name = d.getView().findViewById(R.id.tv_book_detail_book_name);
            return bookName.equals(name.getText().toString());
        });
        return newest(BookDetailFragment.class);
    }

    protected static View rowOf(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (visibleText(rv.getChildAt(i)).contains(text)) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the Recommend page's banner item of the series and waits for its detail header. */
    protected SeriesDetailFragment openSeriesFromRecommend(final int seriesId) {
        final View[] item = new View[1];
        waitUntil("series " + seriesId + " on Recommend", () -> (item[0] = seriesItem(home.getWindow().getDecorView(), seriesId)) != null);
        tap(item[0]);
        final SeriesDetailFragment f = waitFor(SeriesDetailFragment.class);
        waitUntil("the series header", () -> view(f, R.id.tv_series_free) != null || view(f, R.id.rl_book_detail_cry).isShown());
        return f;
    }

    private static View seriesItem(View v, int seriesId) {
        Object tag = v.getTag(R.id.book_set_goods_obj);
        if (tag instanceof Series && ((Series) tag).id == seriesId && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = seriesItem(((ViewGroup) v).getChildAt(i), seriesId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
