/*
 * Fills a grid with one thumbnail per readable page of the current book, taking the book id, image
 * path pattern, page count and current page from the ViewerBookState singleton. The adapter binds
 * each holder to page position + 1. The holder shows a cached bitmap if there is one; otherwise it
 * shows the default picture and starts a LoadThumbnailTask on the application's executor. The task
 * decodes and caches the picture, then hands it back to the holder, which uses it only if it is
 * still bound to that page. Recycling a holder cancels its load, and a tap reports the page to the
 * host through OnThumbnailClickListener.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookConstants;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.util.FileCache;

/**
 * Second page of the reader menu: a grid with a small picture of every readable page, opened at
 * the page being read. A tap turns the book to that page.
 * <p>
 * Pictures are decoded from the downloaded page images in the background and kept in the memory
 * cache under ViewerBookConstants.getThumbnailImageCacheKey. A page not downloaded yet shows the
 * default thumbnail, which is not cached per page, so a later opening tries again.
 */
public class ViewerMenuThumbnailFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so setViews can use it both as the Context
     * and as the click listener.
     */
    private BookActivity mActivity;
    private RecyclerView rv;

    public static ViewerMenuThumbnailFragment newInstance() {
        return new ViewerMenuThumbnailFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookActivity; it also serves as the thumbnail click listener.
        mActivity = (BookActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_menu_thumbnail, container, false);
        getViews(v);
        setViews();
        return v;
    }

    private void getViews(View v) {
        rv = (RecyclerView) v.findViewById(R.id.rv_menu_thumbnail);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The number of columns comes from resources, so different screen configurations can use
        // different grid widths.
        rv.setLayoutManager(new GridLayoutManager(mActivity, getResources().getInteger(R.integer.viewer_menu_thumbnail_span_count)));

        final ViewerBookState bookState = ViewerBookState.getInstance();
        // Same page range as the bookmark page: under shidu the last page is the trial page and
        // is left out.
        int lastPage = bookState.shidu ? bookState.pageCounts - 1 : bookState.pageCounts;
        // Math.max stops a negative count when a trial book has no pages. For example, pageCounts
        // 0 with shidu gives -1 and so an empty grid, while pageCounts 10 with shidu gives 9
        // items.
        final ThumbnailAdapter adapter = new ThumbnailAdapter(mActivity, mActivity, bookState.bookId,
                bookState.imgPath, Math.max(lastPage, 0));

        // The adapter and the scroll are posted to the view's message queue, so the scroll is
        // applied together with the first adapter content.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
                // Page numbers start at 1, positions at 0.
                if (bookState.leftPageNo > 0 && bookState.leftPageNo <= adapter.getItemCount()) {
                    rv.scrollToPosition(bookState.leftPageNo - 1);
                }
            }
        });
    }

    /**
     * Position p shows page p + 1.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter {

        private final LayoutInflater mInflater;
        private final OnThumbnailClickListener listener;
        private final int bookId;
        private final String imgPath;
        private final int pageCount;

        /**
         * The values are copied once, so the grid does not follow later changes to ViewerBookState
         * while this adapter lives.
         */
        public ThumbnailAdapter(Context context, OnThumbnailClickListener l, int bookId, String imgPath, int pageCount) {
            this.mInflater = LayoutInflater.from(context);
            this.listener = l;
            this.bookId = bookId;
            this.imgPath = imgPath;
            this.pageCount = pageCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.viewer_item_menu_thumbnail, parent, false);
            ThumbnailHolder vh = new ThumbnailHolder(v, bookId, imgPath);
            vh.setOnThumbnailClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ThumbnailHolder) {
                ((ThumbnailHolder) holder).bindModel(position + 1);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Cancelling here means a recycled holder's old load does not keep using an executor
            // slot. A cancelled AsyncTask also skips onPostExecute.
            super.onViewRecycled(holder);
            if (holder instanceof ThumbnailHolder) {
                ((ThumbnailHolder) holder).cancelLoad();
            }
        }

        @Override
        public int getItemCount() {
            return pageCount;
        }
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView ivThumbnail;
        private final TextView tvPage;
        private final int bookId;
        private final String imgPath;
        /**
         * The page bound last. It stays 0 until the first bindModel.
         */
        private int page;
        private OnThumbnailClickListener listener;
        /**
         * The load in flight for this holder, or null when there is none.
         */
        private LoadThumbnailTask loadTask;

        public ThumbnailHolder(View itemView, int bookId, String imgPath) {
            super(itemView);
            this.bookId = bookId;
            this.imgPath = imgPath;
            ivThumbnail = (ImageView) itemView.findViewById(R.id.iv_viewer_thumbnail);
            tvPage = (TextView) itemView.findViewById(R.id.tv_viewer_thumbnail_page);
            itemView.setOnClickListener(this);
        }

        public void bindModel(int page) {
            // Kept so onClick and a finishing load use the page bound last, since holders are
            // reused.
            this.page = page;
            tvPage.setText(String.valueOf(page));

            // Drops the load of the page this holder showed before. For example, a holder rebound
            // from page 3 to page 20 stops decoding page 3.
            cancelLoad();
            Bitmap bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(
                    ViewerBookConstants.getThumbnailImageCacheKey(bookId, page));
            if (bitmap != null) {
                ivThumbnail.setImageBitmap(bitmap);
            } else {
                // If the default picture cannot be decoded either, this is null and the image is
                // cleared until a load succeeds.
                ivThumbnail.setImageBitmap(getDefaultThumbnail());
                Resources res = itemView.getResources();
                // getDimension returns pixels as a float, and the cast truncates them to whole
                // pixels for the decode size.
                int reqWidth = (int) res.getDimension(R.dimen.viewer_menu_thumbnail_width);
                int reqHeight = (int) res.getDimension(R.dimen.viewer_menu_thumbnail_height);
                loadTask = new LoadThumbnailTask(this, bookId, imgPath, reqWidth, reqHeight);
                // The page goes in as the task parameter. The task runs on the shared application
                // executor rather than AsyncTask's default one.
                loadTask.executeOnExecutor(MyApplication.instance.executorService, page);
            }
        }

        public void cancelLoad() {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }

        /**
         * Runs on the main thread from onPostExecute. A late result for page 3 reaching a holder
         * now bound to page 20 is ignored, and a null bitmap leaves the default picture showing.
         */
        void onThumbnailLoaded(int loadedPage, Bitmap bitmap) {
            loadTask = null;
            if (loadedPage == page && bitmap != null) {
                ivThumbnail.setImageBitmap(bitmap);
            }
        }

        public void setOnThumbnailClickListener(OnThumbnailClickListener l) {
            listener = l;
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onThumbnailClick(page);
        }
    }

    /**
     * The default picture is decoded once and then shared through the memory cache.
     */
    private static Bitmap getDefaultThumbnail() {
        // Decoded on the calling thread, which is the main thread during binding. A failed decode
        // is not cached, so the next call tries again.
        Bitmap bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(ViewerBookConstants.DEF_THUMBNAIL_IMG_KEY);
        if (bitmap == null) {
            bitmap = FileCache.getBookThumbnailPageDef();
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(ViewerBookConstants.DEF_THUMBNAIL_IMG_KEY, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Decodes one page picture at thumbnail size. Returns null when the page image is not there
     * yet.
     */
    static class LoadThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {

        private final ThumbnailHolder holder;
        private final int bookId;
        private final String imgPath;
        private final int reqWidth;
        private final int reqHeight;
        /**
         * Filled in doInBackground so that onPostExecute can tell the holder which page the bitmap
         * belongs to.
         */
        private int page;

        LoadThumbnailTask(ThumbnailHolder holder, int bookId, String imgPath, int reqWidth, int reqHeight) {
            this.holder = holder;
            this.bookId = bookId;
            this.imgPath = imgPath;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            page = params[0];
            // A task cancelled before it starts returns at once, without touching the file.
            if (isCancelled()) return null;

            // imgPath is a format string that takes the page number.
            Bitmap bitmap = FileCache.getLocalAESEncryptImage(String.format(imgPath, page), "JPG_KEY_PLACEHOLDER", reqWidth, reqHeight);
            // Caching happens even if the holder has moved on, so the page shows at once the next
            // time it is bound.
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(
                        ViewerBookConstants.getThumbnailImageCacheKey(bookId, page), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Not called for a cancelled task. The holder then checks the page itself.
            holder.onThumbnailLoaded(page, bitmap);
        }
    }

    /**
     * Implemented by BookActivity. The argument is the 1-based page number of the tapped
     * thumbnail.
     */
    public interface OnThumbnailClickListener {
        void onThumbnailClick(int leftPageNo);
    }
}
