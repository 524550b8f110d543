/*
 * Shows one media entity's video full screen in a PageLinkVideoBox added to an inflated
 * RelativeLayout. newInstance packs the entity, two fullscreen flags and a start position into the
 * arguments, and onCreate unpacks them, so the values survive recreation. onCreateView builds the
 * box, passing the book state and the activity's orientation, and sets the start position on it.
 * The host calls startVideo, pauseVideo and getPlayPosition, which forward to the box; before the
 * view exists they do nothing or return 0.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkVideoBox;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

public class FullScreenVideo extends Fragment {

    private RelativeLayout mRootGroup;
    private PageLinkVideoBox pageLinkVideoBox;

    private BookActivity mActivity;
    private MediaBaseEntity mMediaEntity;

    /**
     * Both flags are passed unchanged to the box's initParameter and default to true when missing.
     */
    private boolean isFullscreenStyle, isFullscreenState;
    /**
     * Playback offset handed to the box, 0 by default.
     */
    private int startPosition;


    public static FullScreenVideo newInstance(boolean isFullScreenStyle, boolean isFullScreenState,
                                              MediaBaseEntity mMediaEntity, int startPosition) {

        FullScreenVideo frag = new FullScreenVideo();

        Bundle args = new Bundle();
        // The entity must be Serializable to be stored here, which MediaBaseEntity is.
        args.putSerializable("mediaEntity", mMediaEntity);
        args.putBoolean("fullscreenStyle", isFullScreenStyle);
        args.putBoolean("fullscreenState", isFullScreenState);
        args.putInt("startPosition", startPosition);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookActivity; its isLand flag is needed when the box is set up.
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mMediaEntity = (MediaBaseEntity) args.getSerializable("mediaEntity");
            // These defaults apply only when a key is absent, and newInstance always writes every
            // key.
            isFullscreenStyle = args.getBoolean("fullscreenStyle", true);
            isFullscreenState = args.getBoolean("fullscreenState", true);
            startPosition = args.getInt("startPosition", 0);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be a RelativeLayout for this cast and for the centring rule set
        // below.
        mRootGroup = (RelativeLayout) inflater.inflate(R.layout.viewer_layout_fullscreen_video, container, false);
        setView();
        return mRootGroup;
    }

    private void setView() {
        // 拦截点击，无响应
        mRootGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        // 视频控件
        pageLinkVideoBox = new PageLinkVideoBox(mActivity);
        mRootGroup.addView(pageLinkVideoBox);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pageLinkVideoBox.setLayoutParams(layoutParams);

        ViewerBookState bookState = ViewerBookState.getInstance();
        // The activity's orientation is passed at creation, so a later rotation is not known to
        // the box unless the view is rebuilt.
        pageLinkVideoBox.initParameter(mActivity, bookState, mMediaEntity,
                mActivity.isLand, isFullscreenStyle, isFullscreenState);

        pageLinkVideoBox.showToolBar();

        // Assigned straight to the box's public field after it has been set up.
        pageLinkVideoBox.startPosition = startPosition;
    }

    public void startVideo() {
        // The box is null until onCreateView has run, so calls before that are ignored.
        if (pageLinkVideoBox != null) {
            pageLinkVideoBox.startVideo();
        }
    }

    public void pauseVideo() {
        if (pageLinkVideoBox != null) {
            pageLinkVideoBox.pauseVideo();
        }
    }

    public int getPlayPosition() {
        // Stays 0 when there is no box yet.
        int currentPlayPosition = 0;
        if (pageLinkVideoBox != null) {
            currentPlayPosition = pageLinkVideoBox.currentPlayPosition();
        }
        return currentPlayPosition;
    }
}
