package com.bravano.vvportal.viewer.push.glrich;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;

import java.util.ArrayList;

/**
 * First page of the reader menu: the book's table of contents in menu order, each entry indented
 * by its level and showing its page. A tap turns the book to that page.
 */
public class ViewerMenuMenuFragment extends Fragment {

    private BookActivity mActivity;
    private RecyclerView rv;

    public static ViewerMenuMenuFragment newInstance() {
        return new ViewerMenuMenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookActivity; it also serves as the menu click listener.
        mActivity = (BookActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_menu_menu, container, false);
        getViews(v);
        setViews();
        return v;
    }

    private void getViews(View v) {
        rv = (RecyclerView) v.findViewById(R.id.rv_menu_menu);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));

        ViewerBookState bookState = ViewerBookState.getInstance();
        final MenuAdapter adapter = new MenuAdapter(mActivity, mActivity, bookState.bookMenuArray,
                bookState.pageCounts, bookState.shidu);

        // Attached on a later UI-thread pass, as the bookmark page does.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });
    }

    /**
     * Rows are the menu entries whose page can be read. The shared menu list is copied, not
     * changed.
     */
    class MenuAdapter extends RecyclerView.Adapter {

        private final LayoutInflater mInflater;
        private final OnViewerMenuClickListener listener;
        private final ArrayList<BookMenu> menuList = new ArrayList<>();

        public MenuAdapter(Context context, OnViewerMenuClickListener l, ArrayList<BookMenu> menus, int pageCounts, boolean shidu) {
            this.mInflater = LayoutInflater.from(context);
            this.listener = l;

            if (menus != null) {
                // Same page range as the bookmark page: with pageCounts 10, page 10 stays unless
                // shidu is set (it is then the trial page), and page 11 always goes.
                int lastPage = shidu ? pageCounts - 1 : pageCounts;
                for (BookMenu bookMenu : menus) {
                    if (bookMenu.menuPage <= lastPage) menuList.add(bookMenu);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.viewer_item_menu_menu, parent, false);
            MenuHolder vh = new MenuHolder(v);
            vh.setOnViewerMenuClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MenuHolder) {
                ((MenuHolder) holder).bindModel(menuList.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return menuList.size();
        }
    }

    class MenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTitle;
        private TextView tvPage;
        private int page;
        private OnViewerMenuClickListener listener;

        public MenuHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_viewer_menu_title);
            tvPage = (TextView) itemView.findViewById(R.id.tv_viewer_menu_page);
            itemView.setOnClickListener(this);
        }

        public void bindModel(BookMenu bookMenu) {
            // Kept so onClick reports the page bound last, since holders are reused.
            page = bookMenu.menuPage;
            Resources res = itemView.getResources();

            // Level 1 is flush left; each deeper level moves in by one indent step.
            int indent = (int) res.getDimension(R.dimen.viewer_menu_menu_level_indent);
            int level = Math.max(bookMenu.menuLevel - 1, 0);
            tvTitle.setPadding(indent * level, tvTitle.getPaddingTop(), tvTitle.getPaddingRight(), tvTitle.getPaddingBottom());

            tvTitle.setText(bookMenu.menuValue);
            tvPage.setText(res.getString(R.string.viewer_menu_page, page));
        }

        public void setOnViewerMenuClickListener(OnViewerMenuClickListener l) {
            listener = l;
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onViewerMenuClick(page);
        }
    }

    public interface OnViewerMenuClickListener {
        void onViewerMenuClick(int leftPageNo);
    }
}
