/*
 * Shows a share sheet for one book. newInstance packs the book's cover, intro, name and tracking
 * ids into the fragment arguments. onCreate unpacks them and registers the WeChat API, and
 * onCreateView hides the buttons whose channel is unavailable. A WeChat tap builds a webpage
 * message aimed at the app's share URL and sends it to a chat or to the timeline, while the Weibo
 * tap opens ShareActivity instead. Every share tap, but not cancel, is then reported to
 * StatisticWorker with the book's ids and a channel code.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.activity.ShareActivity;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.ShareWorker;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * 微信分享dialog
 * 两种分享方式
 * 1.朋友圈
 * 2.微信好友
 */
public class ShareDialog extends VVPBaseDialogFragment implements View.OnClickListener {

    //微信类型
    public static final int WEIXIN_TYPE_GROUP = 0;  //朋友圈
    public static final int WEIXIN_TYPE_FRIEND = 1; //微信好友

    //绑定对象
    private VVPBaseActivity mActivity;
    /**
     * Created and registered in onCreate only when wxExist is true and left null otherwise;
     * sendWeixin never meets the null, because the WeChat buttons then get no click listener.
     */
    private IWXAPI iwxapi;
    /**
     * Both flags are computed once in onCreate, and setViews uses them to decide which buttons get
     * a listener and which are set GONE.
     */
    private boolean wxExist;        //微信  存在
    private boolean weiboExist;     //微博  存在

    //bundle传递过来的数据
    private String cover;       //封面url
    private String intro;       //介绍
    private String name;        //书籍名称
    private int bookId;         //书籍id
    private int bookCompanyId;  //书籍所属企业id
    private int pageNo;         //当前页码 专属样式右滑有用
    private long bookSerialNo;  //书籍的serialno 专属样式右滑有用

    //按钮
    private View btnDismiss;        //取消按钮
    private View btnWeixinFriend;   //微信好友按钮
    private View btnWeixinGroup;    //朋友圈按钮
    private View btnWeibo;          //微博按钮

    /**
     * 创建dialog
     *
     * @param cover         封面url
     * @param intro         介绍
     * @param name          名称
     * @param bookId        书籍id
     * @param bookCompanyId 书籍所属企业id
     * @param pageNo        当前页码 专属样式右滑有用
     * @param bookSerialNo  书籍的serialno 专属样式右滑有用
     */
    public static ShareDialog newInstance(String cover, String intro, String name, int bookId, int bookCompanyId, int pageNo, long bookSerialNo) {
        // The values go into the arguments bundle rather than fields, so a fragment the system
        // recreates still finds them in onCreate.
        ShareDialog frag = new ShareDialog();
        Bundle args = new Bundle();
        args.putString("cover", cover);
        args.putString("intro", intro);
        args.putString("name", name);
        args.putInt("bookId", bookId);
        args.putInt("bookCompanyId", bookCompanyId);
        args.putInt("pageNo", pageNo);
        args.putLong("bookSerialNo", bookSerialNo);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is not a VVPBaseActivity; the reference
        // is the Context used for the ShareActivity intent.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            cover = args.getString("cover");
            intro = args.getString("intro");
            name = args.getString("name");
            bookId = args.getInt("bookId");
            bookCompanyId = args.getInt("bookCompanyId");
            pageNo = args.getInt("pageNo");
            bookSerialNo = args.getLong("bookSerialNo");
            // "-1" marks an unconfigured app id
            wxExist = !TextUtils.isEmpty("1") && !"1".equals("-1");
            // Because "-1".equals("-1") is true, every negated test here is false, so weiboExist
            // is false and setViews hides the Weibo button.
            weiboExist = !TextUtils.isEmpty("-1") && !"-1".equals("-1") && !TextUtils.isEmpty("-1") && !"-1".equals("-1");

            // A share needs all three texts; if any is null or empty the dialog dismisses itself
            // before any view is built.
            if (TextUtils.isEmpty(cover) || TextUtils.isEmpty(intro) || TextUtils.isEmpty(name)) {
                dismissAllowingStateLoss();
            } else {
                if (wxExist) {
                    iwxapi = WXAPIFactory.createWXAPI(MyApplication.instance, "1", true);
                    iwxapi.registerApp("1");

                    // Keeps only the first 100 characters, so a 250-character intro keeps
                    // characters 0 to 99. startShareAct later passes this shortened intro on as
                    // well. No cut happens when wxExist is false.
                    if (intro.length() > 100) {
                        intro = intro.substring(0, 100);
                    }
                }
            }
        } else {
            // Without arguments there is nothing to share, so the dialog closes at once.
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);

        View v = inflater.inflate(R.layout.dialog_share, container, false);
        // getViews must run first, because setViews dereferences the button fields it fills.
        getViews(v);
        setViews();

        return v;
    }

    private void setViews() {

        btnDismiss.setOnClickListener(this);

        // Unavailable channels get no listener and are hidden, so onClick only ever sees buttons
        // whose channel was set up in onCreate.
        if (wxExist) {
            btnWeixinFriend.setOnClickListener(this);
            btnWeixinGroup.setOnClickListener(this);
        } else {
            btnWeixinFriend.setVisibility(View.GONE);
            btnWeixinGroup.setVisibility(View.GONE);
        }

        if (weiboExist) {
            btnWeibo.setOnClickListener(this);
        } else {
            btnWeibo.setVisibility(View.GONE);
        }
    }

    private void getViews(View v) {
        btnDismiss = v.findViewById(R.id.btn_share_dismiss);
        btnWeixinFriend = v.findViewById(R.id.btn_share_weixin_friend);
        btnWeixinGroup = v.findViewById(R.id.btn_share_weixin_group);
        btnWeibo = v.findViewById(R.id.btn_share_weibo);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Size is applied here, once the dialog's window exists, rather than in onCreateView.
        DialogTool.setShareDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {

        // Taps that UITool.quickClick flags are dropped whole, so they trigger neither a share nor
        // a statistic record.
        if (UITool.quickClick()) return;

        // -1 means no share happened; both WeChat scenes report 301 and Weibo reports 303. Dismiss
        // and unknown ids therefore keep -1 and skip the statistic call.
        int shareId = -1;//分享id

        switch (v.getId()) {
            case R.id.btn_share_weibo:
                //微博
                shareId = 303;
                startShareAct();
                break;
            case R.id.btn_share_weixin_friend:
                //微信好友
                shareId = 301;
                sendWeixin(WEIXIN_TYPE_FRIEND);
                break;
            case R.id.btn_share_weixin_group:
                //朋友圈
                shareId = 301;
                sendWeixin(WEIXIN_TYPE_GROUP);
                break;
            case R.id.btn_share_dismiss:
                //取消
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }

        // Recorded right after the share is started, with no check on its outcome.
        if (shareId == 301 || shareId == 303)
            StatisticWorker.share(bookId, bookCompanyId, pageNo, bookSerialNo, shareId);
    }

    /**
     * 跳转到分享界面
     */
    private void startShareAct() {

        // Only intro and cover are handed over; the name and the tracking ids stay in this dialog.
        Intent i = new Intent(mActivity, ShareActivity.class);
        i.putExtra("intro", intro);
        i.putExtra("cover", cover);
        startActivity(i);
    }

    /**
     * 发送微信
     *
     * @param type 发送类型
     */
    private void sendWeixin(int type) {
        WXWebpageObject obj = new WXWebpageObject();
        // The link is the app-wide share URL, the same for every book, so the book shows only
        // through title, description and thumbnail.
        obj.webpageUrl = MyApplication.instance.appInfo.shareUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = obj;
        msg.title = name;
        msg.description = intro;
        // The thumbnail is optional; when ShareWorker returns null the message is sent without
        // one.
        Bitmap thumb = ShareWorker.getThumbBitmap(cover);
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string is a random UUID with the current time in milliseconds appended.
        req.transaction = buildTransaction(UUID.randomUUID().toString());
        req.message = msg;
        if (type == WEIXIN_TYPE_FRIEND) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            // For the timeline the intro overwrites the book name as title, so title and
            // description both carry the intro.
            msg.title = intro;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // Reached only from WeChat buttons, which are wired only when wxExist is true, so iwxapi
        // is non-null here.
        iwxapi.sendReq(req);
    }

    /**
     * A non-null argument gets the current milliseconds appended to it; for null only the
     * milliseconds are returned.
     */
    public String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
