/*
 * Fragment listing bookmarked pages in a RecyclerView, built from the shared ViewerBookState. The
 * adapter drops bookmarks past the page count and sorts the rest ascending. It labels each row
 * with the outline entry that bookMenuPageIndex maps the page to, or else with a generic page
 * label. Tapping a row hands its page number to the host BookActivity through
 * OnBookmarkClickListener.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ViewerMenuBookmarkFragment extends Fragment {

    private BookActivity mActivity;
    private RecyclerView rv;

    public static ViewerMenuBookmarkFragment newInstance() {
        return new ViewerMenuBookmarkFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookActivity; it is also passed as the click listener, so it
        // implements OnBookmarkClickListener.
        mActivity = (BookActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);
        getViews(v);
        setViews();
        return v;
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));

        ViewerBookState bookState = ViewerBookState.getInstance();
        // The adapter receives ViewerBookState's own bookmarks list, so its filtering and sorting
        // change that shared list in place.
        final BookmarkAdapter adapter = new BookmarkAdapter(mActivity, mActivity, bookState.bookmarks,
                bookState.pageCounts, bookState.shidu, bookState.bookMenuArray, bookState.bookMenuPageIndex);

        // Setting the adapter is posted to the view's queue, so it runs after onCreateView has
        // returned the view.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });
    }

    private void getViews(View v) {
        rv = (RecyclerView) v.findViewById(R.id.rv_menu_bookmark);
    }

    /**
     * Adapter over a list of page numbers; menuList and bookMenuPageIndex are only read here.
     */
    class BookmarkAdapter extends RecyclerView.Adapter {

        private final LayoutInflater mInflater;
        private OnBookmarkClickListener listener;
        private ArrayList<Integer> bookmarks;
        private final ArrayList<BookMenu> menuList;
        private final SparseArray<Integer> bookMenuPageIndex;

        public BookmarkAdapter(Context context, OnBookmarkClickListener l, ArrayList<Integer> marks, int pageCounts, boolean shidu, ArrayList<BookMenu> mOutline, SparseArray<Integer> bookMenuPageIndex) {
            this.mInflater = LayoutInflater.from(context);
            this.bookmarks = marks;
            this.listener = l;

            // A null list becomes an empty one, so getItemCount and binding never see null.
            if (bookmarks == null)
                bookmarks = new ArrayList<>();
            else {
                // Walks from the end so that removals do not shift entries still to be checked.
                for (int i = bookmarks.size() - 1; i > -1; i--) {
                    Integer pageNo = bookmarks.get(i);
                    // Drops pages beyond the count: with pageCounts 10, page 11 goes when shidu is
                    // false, and page 10 also goes when it is true. pageNo is an Integer, so
                    // remove deletes by value, not by index.
                    if (!shidu && pageNo > pageCounts || (shidu && pageNo > pageCounts - 1))
                        bookmarks.remove(pageNo);
                }
                // Ascending page order, e.g. 7, 2, 5 becomes 2, 5, 7.
                Collections.sort(bookmarks, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return lhs - rhs;
                    }
                });
            }

            menuList = mOutline;
            this.bookMenuPageIndex = bookMenuPageIndex;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            BookmarkHolder vh = new BookmarkHolder(v);
            vh.setOnBookmarkClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof BookmarkHolder) {
                int page = bookmarks.get(position);
                String title = null;

                // bookMenuPageIndex maps a page to an index in menuList; a page with no entry
                // keeps a null title.
                Integer index = bookMenuPageIndex.get(page);
                if (index != null) {
                    BookMenu bookMenu = menuList.get(index);
                    title = bookMenu.menuValue;
                }
                ((BookmarkHolder) holder).bindModel(page, title);
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }
    }

    /**
     * Row holder that remembers its bound page so a click reports that page; it acts as its own
     * click listener for the whole row.
     */
    class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTitle;
        private TextView tvPage;
        private int page;
        private OnBookmarkClickListener listener;

        public BookmarkHolder(View itemView) {
            super(itemView);
            getHolderViews(itemView);
            itemView.setOnClickListener(this);
        }

        private void getHolderViews(View itemView) {
            tvTitle = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_title);
            tvPage = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_page);
        }

        public void bindModel(int page, String title) {
            this.page = page;
            Resources res = MyApplication.instance.getResources();
            String pageText = res.getString(R.string.bookmark_title_2);

            if (!TextUtils.isEmpty(title))
                tvTitle.setText(title);
            else {
                // With no outline title, a title is built from bookmark_title_1, the page number
                // and bookmark_title_2.
                tvTitle.setText(res.getString(R.string.bookmark_title_1) + page + pageText);
            }
            tvPage.setText(page + pageText);
        }

        public void setOnBookmarkClickListener(OnBookmarkClickListener l) {
            this.listener = l;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener is set, which onCreateViewHolder does for every
            // holder it makes.
            if (listener != null)
                listener.onBookmarkClick(page);
        }
    }

    public interface OnBookmarkClickListener {
        void onBookmarkClick(int page);
    }
}
