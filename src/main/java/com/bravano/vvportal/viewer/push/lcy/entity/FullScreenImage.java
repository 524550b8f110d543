/*
 * Shows one cached book image over the page, full screen. onCreateView inflates the layout, sets a
 * tap-to-close listener, pauses all videos and starts a worker thread. The worker finds the cached
 * file, checks its type and decodes it as a GIF Movie or a Bitmap, then messages the handler. On
 * the UI thread the handler adds the matching view lazily and sets the content, unless the
 * fragment has been detached in the meantime.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.util.CommonUtils;

public class FullScreenImage extends Fragment implements Handler.Callback {
    private MediaManagerInterface mediaManagerInterface;
    private BookActivity mActivity;
    private ViewerBookState bookState;
    /**
     * Written by the decode thread before the message is sent; handleMessage reads it to choose
     * the view type.
     */
    private boolean isGifImage;
    // 是否会话框已经销毁 - 异步下载的问题  
    private boolean isViewDetach;
    private String imagePath;
    private Movie fullscreenMovie;
    private Bitmap fullscreenBitmap;
    private RelativeLayout rlFullscreenView;
    private GifMovieView fullscreenGifView;
    private ImageView fullscreenImageView;
    private Handler mHandler;


    /**
     * The path goes through the arguments Bundle, so it is still available if the system recreates
     * the fragment.
     */
    public static FullScreenImage newInstance(String imagePath) {
        FullScreenImage frag = new FullScreenImage();
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            imagePath = args.getString("imagePath");
        }
        // Built in onCreate on the main thread, so handleMessage runs on the UI thread and may
        // touch views.
        mHandler = new Handler(this);
        mediaManagerInterface = MediaManager.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewDetach = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a BookActivity; the cast throws otherwise. Its fragmentManager is used
        // to close this fragment.
        mActivity = (BookActivity) activity;
        bookState = ViewerBookState.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_layout_fullscreen_image, container, false);

        // Reset on each new view so a reattached fragment displays its decode result again.
        isViewDetach = false;

        getView(v);

        setView();

        showImage();

        return v;
    }

    private View getView(View v) {
        // The container that receives the image or GIF view and the close tap.
        rlFullscreenView = (RelativeLayout) v.findViewById(R.id.rl_fullscreen_image_view);

        return v;
    }

    private void setView() {
        // A tap anywhere on the container removes this fragment through the activity's
        // fragmentManager.
        rlFullscreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
                fragmentTransaction.remove(FullScreenImage.this).commit();
            }
        });
    }

    private void showImage() {
        // 先暂停所有播放的视频
        mediaManagerInterface.pauseAllVideo();
        // 新开线程进行处理,并用Handler与UI线程进行交互
        new Thread() {
            public void run() {
                try {
                    // 得到图片缓存
                    String cacheFilePath = MyUtil.getCacheFile(bookState.bookId, imagePath, "CACHE_KEY_PLACEHOLDER");
                    // Without a cached file no message is sent and the screen stays empty.
                    if (cacheFilePath != null) {
                        // 判断图片类型
                        String formatString = CommonUtils.checkImageType(cacheFilePath);
                        // 重新加载图片
                        if ("image/gif".equals(formatString)) {
                            // The check reads the cached file's image type instead of trusting
                            // imagePath, so a GIF is shown as a Movie.
                            isGifImage = true;
                            // 重新读取图片
                            fullscreenMovie = Movie.decodeFile(cacheFilePath);
                        } else {
                            isGifImage = false;
                            // 重新读取图片
                            fullscreenBitmap = BitmapFactory.decodeFile(cacheFilePath);
                        }
                        // Sent only after the decoded Movie or Bitmap field is assigned, so the
                        // handler sees the result.
                        mHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isViewDetach) {
            if (isGifImage) {
                // Views are created once and reused; a later message only replaces the content.
                if (fullscreenGifView == null) {
                    fullscreenGifView = new GifMovieView(mActivity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    fullscreenGifView.setLayoutParams(layoutParams);
                    rlFullscreenView.addView(fullscreenGifView);
                }
                // A failed decode leaves the field null, and the view stays blank.
                if (fullscreenMovie != null) {
                    fullscreenGifView.setMovie(fullscreenMovie);
                }
            } else {
                if (fullscreenImageView == null) {
                    fullscreenImageView = new ImageView(mActivity);
                    rlFullscreenView.addView(fullscreenImageView);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    fullscreenImageView.setLayoutParams(layoutParams);
                    fullscreenImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                if (fullscreenBitmap != null) {
                    fullscreenImageView.setImageBitmap(fullscreenBitmap);
                }
            }
        }
        // Returning false lets the Handler's own handleMessage run as well; the base Handler does
        // nothing with it.
        return false;
    }
}
