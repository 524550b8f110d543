/*
 * Shows the contents of a cached text file full screen over the book page. The text path comes
 * from the fragment arguments. onCreate builds a Handler bound to the main thread and fetches the
 * media manager. onCreateView inflates the layout, wires the clicks and starts showText, which
 * pauses all video and reads the file on the application's shared executor. The reader builds the
 * text and posts message 0, and handleMessage puts the text into the TextView. The volatile
 * isViewDetach flag is shared between the two threads: it is cleared when the view is built and
 * set on detach, which stops the reader and suppresses the display.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 全屏显示text内容
 */
public class FullScreenText extends Fragment implements Handler.Callback {

    private RelativeLayout rlFullscreenTextView;
    private ImageView closeBtn;
    private TextView mTextView;
    private BookActivity mActivity;
    private MediaManagerInterface mediaManagerInterface;
    private ViewerBookState bookState;
    private String text;
    /**
     * Written on the main thread and read by the background reader after every line, so it is
     * volatile for cross-thread visibility.
     */
    private volatile boolean isViewDetach;
    private String textPath;
    /**
     * Built in onCreate, which runs on the main thread, so handleMessage also runs on the main
     * thread and may touch views.
     */
    private Handler mHandler;

    public static FullScreenText newInstance(String textPath) {
        FullScreenText frag = new FullScreenText();
        Bundle args = new Bundle();
        // The path is kept in the arguments Bundle so Android can restore it if it recreates the
        // fragment.
        args.putString("textPath", textPath);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // If the key is missing the path becomes the empty string; with no arguments at all,
            // textPath stays null.
            textPath = args.getString("textPath","");
        }
        mHandler = new Handler(this);
        mediaManagerInterface = MediaManager.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookActivity, otherwise the cast throws a ClassCastException; the
        // activity's fragmentManager is used later to remove this fragment.
        mActivity = (BookActivity) activity;
        bookState = ViewerBookState.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Makes the running reader stop at its next line and makes handleMessage ignore a late
        // result.
        isViewDetach = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.viewer_layout_fullscreen_text, container, false);
        // Cleared before the read starts so that a view built again after a detach can show text.
        isViewDetach = false;
        // Must run before setView, which uses the fields this call fills in.
        getView(v);
        setView();
        showText();
        return v;
    }

    private View getView(View v) {
        rlFullscreenTextView = (RelativeLayout) v.findViewById(R.id.rl_fullscreen_text_view);
        closeBtn = (ImageView) v.findViewById(R.id.aa_lcy_fullscreen_text_close);
        mTextView = (TextView) v.findViewById(R.id.aa_lcy_fullscreen_text_textview);
        mTextView.setTextColor(Color.parseColor("#000000"));
        // A plain float size is taken as scaled pixels, so this is 12sp black text.
        mTextView.setTextSize(12);
        return v;
    }


    private void setView() {
        //拦截点击，无响应
        rlFullscreenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        // 关闭全屏文本
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
                // Removing the fragment triggers onDetach, which sets the flag that stops a read
                // still in progress.
                fragmentTransaction.remove(FullScreenText.this).commit();
            }
        });

    }


    private void showText() {
        // Video is paused before the text covers the page, so nothing keeps playing underneath.
        mediaManagerInterface.pauseAllVideo();
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The text is rebuilt from scratch each time, one line plus a newline per
                    // read; a file holding "a" and "b" on two lines becomes "a\nb\n".
                    text = "";
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(new File(MyUtil.getCacheFile(
                                bookState.bookId, textPath, "CACHE_KEY_PLACEHOLDER")));

                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader bufferedReader= new BufferedReader(isr);
                        String line;
                        while((line = bufferedReader.readLine()) != null){
                            text = text + line + '\n';
                            // The check runs after each line, so a detach during a long file
                            // discards the partial text and returns without posting any message.
                            if(isViewDetach) {
                                fis.close();
                                text = "";
                                // 已脱离界面，不再通知显示
                                return;
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        // Any open or read failure replaces the text with a read-failed message,
                        // which is still posted for display.
                        text = "读取失败！";
                    }finally {
                        if(fis!=null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The message carries no data; handleMessage reads the shared text field and
                    // ignores the message's what value.
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    // Catches anything thrown outside the file handling so the executor thread
                    // does not die from it.
                    LogTool.error(e);
                }
            }
        });

    }


    @Override
    public boolean handleMessage(Message msg) {
        // Skipped when the fragment detached between posting and delivery, so a view that is no
        // longer shown is not updated.
        if(!isViewDetach) {
            mTextView.setText(text);
        }
        // Returning false lets the Handler's own handleMessage run as well, and for a plain
        // Handler that method does nothing.
        return false;
    }
}
