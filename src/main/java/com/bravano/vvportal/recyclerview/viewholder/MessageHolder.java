/*
 * Binds one Message to a list row and turns taps on it into calls on an OnMsgClickListener.
 * bindModel stores the message and its position, computes a chargeType code, and lays out the
 * accessory area by accessoryType. It then fills in the date, title, content and unread marker.
 * The accessory cover is looked up in the app's memory cache, then the disk cache through
 * DecodeTask, then the network through Volley. The image view's tag lets late results for an
 * earlier bind be dropped. onClick reports unread messages and dispatches on the tapped view and
 * on chargeType.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by bindModel and read by every click handler.
     */
    private Message msg;
    private int position;
    private OnMsgClickListener msgClickListener;
    private TextView tvTime;
    private TextView tvTitle;
    private TextView tvContent;
    private ImageView ivAccessoryCover;
    private View rlContainer;
    private View icReadFlag;
    private View rlAccessory;
    private View ivAccessoryArrow;
    private ImageView ivAccessoryBuy;
    private View btnAccessoryBuy;
    private View blInner;
    private boolean screenIsLand;
    /**
     * Code for the accessory button: 0 means no button, 1 shows the login image, 2 shows the buy
     * image, and 3 shows no button but sends accessory taps to PersonalWorker.activate.
     */
    private int chargeType;

    public MessageHolder(View view, boolean screenIsLand, OnMsgClickListener msgClickListener) {
        super(view);
        this.screenIsLand = screenIsLand;
        getViews(view);
        setViews();
        this.msgClickListener = msgClickListener;
    }

    /**
     * The item view, the accessory row and the buy button all route to onClick, which tells them
     * apart by id.
     */
    private void setViews() {
        rlContainer.setOnClickListener(this);
        rlAccessory.setOnClickListener(this);
        btnAccessoryBuy.setOnClickListener(this);
    }

    private void getViews(View view) {
        rlContainer = view;
        icReadFlag = view.findViewById(R.id.ic_msg_read_flag);
        tvTitle = (TextView) view.findViewById(R.id.tv_msg_title);
        tvTime = (TextView) view.findViewById(R.id.tv_msg_date);
        tvContent = (TextView) view.findViewById(R.id.tv_msg_content);
        ivAccessoryCover = (ImageView) view.findViewById(R.id.iv_msg_accessory_cover);

        rlAccessory = view.findViewById(R.id.rl_msg_accessory);
        ivAccessoryArrow = view.findViewById(R.id.iv_msg_accessory_arrow);
        ivAccessoryBuy = (ImageView) view.findViewById(R.id.iv_msg_accessory_buy);
        btnAccessoryBuy = view.findViewById(R.id.btn_msg_accessory_buy);

        blInner = view.findViewById(R.id.bl_msg_inner);
    }

    public void bindModel(Message msg, int position) {
        this.msg = msg;
        this.position = position;
        // chargeType must be set before setAccessoryView, which reads it to choose the button.
        setBookChargeType();
        setAccessoryView();

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        // time holds seconds. The long literal keeps the product from overflowing int: for
        // example, 3,000,000 times 1000 is 3,000,000,000, which is above the int maximum of
        // 2,147,483,647.
        String sDate = sdfDate.format(new Date(msg.time * 1000L));

        TextTool.setText(tvTime, sDate);
        TextTool.setText(tvTitle, msg.title);
        TextTool.setText(tvContent, msg.content);

        //已读的消息隐藏未读标记
        if (msg.readStatus == 2) {
            rlContainer.setClickable(false);
            icReadFlag.setVisibility(View.GONE);
        } else {
            rlContainer.setClickable(true);
            icReadFlag.setVisibility(View.VISIBLE);
        }
    }

    private void setAccessoryView() {
        String coverUrl = null;
        // Type 2 reads goods as a Series for its thumb, and type 1 builds a book cover URL. Both
        // show a white placeholder first, so a recycled row does not keep the previous cover. Type
        // 5 hides the whole accessory area. Any other type shows the row without a cover or buy
        // button.
        if(msg.accessoryType == 2) {
            if(msg.goods != null) {
                coverUrl = ImageTool.getSeriesCoverUrl(screenIsLand, msg.goods.companyIdentifier, msg.goods.identifier, ((Series) msg.goods).thumb);
            }
            ivAccessoryCover.setImageResource(R.color.white);
            ivAccessoryCover.setVisibility(View.VISIBLE);
            setRLAccessoryVisible();
            setAccessoryBtnByType();
        } else if(msg.accessoryType == 1) {
            if(msg.goods != null) {
                coverUrl = ImageTool.getBookCoverUrl(msg.goods.companyIdentifier, msg.goods.identifier, msg.goods.cover, 1);
            }
            ivAccessoryCover.setImageResource(R.color.white);
            ivAccessoryCover.setVisibility(View.VISIBLE);
            setRLAccessoryVisible();
            setAccessoryBtnByType();
        } else if(msg.accessoryType == 5) {
            setRLAccessoryGone();
        } else {
            ivAccessoryCover.setVisibility(View.GONE);
            setRLAccessoryVisible();
            setActivateBtnGone();
        }
        if (!TextUtils.isEmpty(coverUrl)) {
            setCover(coverUrl);
        }
    }

    private void setCover(String coverUrl) {
        // The MD5 of the URL plus .mini is the key shared by the memory cache, the disk cache and
        // the image view tag.
        String key = VVPMD5.md5(coverUrl + ".mini");
        //get bitmap from LruCache
        Bitmap b = MyApplication.instance.mMemoryCache.getBitmapFromCache(key);
        // Tagging before any lookup lets later async results check whether this view still expects
        // the same image after recycling.
        ivAccessoryCover.setTag(key);
        if (b != null) {
            ivAccessoryCover.setImageBitmap(b);
        } else {
            //get bitmap from DiskLruCache, then from network
            DecodeTask task = new DecodeTask(key, coverUrl);
            task.executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    /**
     * Looks the key up in the disk cache. A hit is added to the memory cache, while a miss falls
     * back to getBitmapFromNet.
     */
    class DecodeTask extends AsyncTask<String, Void, Bitmap> {
        private final String key;
        private final String coverUrl;

        public DecodeTask(String key, String coverUrl) {
            this.key = key;
            this.coverUrl = coverUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return MyApplication.instance.mDiskCache.getImageSync(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
                // The bitmap is cached either way, but drawn only if the view's tag still matches
                // this key.
                if (key.equals(ivAccessoryCover.getTag())) {
                    ivAccessoryCover.setImageBitmap(bitmap);
                }
            } else {
                //get from net
                getBitmapFromNet(coverUrl, key);
            }
        }
    }

    private void getBitmapFromNet(String coverUrl, final String key) {
        // Volley decodes the image to at most 54 by 72 pixels with center crop. On success it
        // fills both caches. Both callbacks touch the view only while its tag still equals the
        // key, and an error shows the default cover.
        ImageRequest imageRequest = new ImageRequest(
                coverUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        String ivKey = (String) ivAccessoryCover.getTag();
                        MyApplication.instance.mMemoryCache.addToLruCache(key, response);
                        MyApplication.instance.mDiskCache.putBitmap(key, response);
                        if (!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                            ivAccessoryCover.setImageBitmap(response);
                        }
                    }
                },
                54,
                72,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String ivKey = (String) ivAccessoryCover.getTag();
                        if (!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                            ivAccessoryCover.setImageResource(R.mipmap.bg_book_def_cover);
                        }
                    }
                }
        );
        MyApplication.instance.mRequestQueue.add(imageRequest);
    }

    private void setAccessoryBtnByType() {
        // Values 0 and 3 show the arrow only, 1 shows the login image, and 2 or any other value
        // shows the buy image.
        if(chargeType == 0 || chargeType == 3) {
            setActivateBtnGone();
        } else {
            setActivateBtnVisible();
            if(chargeType == 1) {
                ivAccessoryBuy.setImageResource(R.mipmap.btn_book_set_login);
            } else {
                ivAccessoryBuy.setImageResource(R.mipmap.btn_book_set_buy);
            }
        }
    }

    private void setActivateBtnGone() {
        ivAccessoryArrow.setVisibility(View.VISIBLE);
        ivAccessoryBuy.setVisibility(View.GONE);
        btnAccessoryBuy.setVisibility(View.GONE);
    }

    private void setActivateBtnVisible() {
        ivAccessoryArrow.setVisibility(View.GONE);
        ivAccessoryBuy.setVisibility(View.VISIBLE);
        btnAccessoryBuy.setVisibility(View.VISIBLE);
    }

    private void setRLAccessoryVisible() {
        rlAccessory.setVisibility(View.VISIBLE);
        blInner.setVisibility(View.VISIBLE);
    }

    private void setRLAccessoryGone() {
        rlAccessory.setVisibility(View.GONE);
        blInner.setVisibility(View.GONE);
    }

    /**
     * Null goods give 3 if accessoryAccessory is set, else 2. A Book with charge 3 gives 0 when
     * msg.payed is 2, otherwise 3 or 2. A Book with charge 2 gives 1 only when goods.payed is 1
     * and the member type is 2, else 0. Other charges give 0, and a Series follows the charge-3
     * rule. With goods present and any other accessory type, chargeType keeps its earlier value.
     */
    private void setBookChargeType() {
        if(msg.goods != null) {
            if (msg.accessoryType == 1) {
                int bookChargeType = ((Book) msg.goods).charge;
                if (bookChargeType == 3) {
                    setChargeTypePayedOrActivateOrFree();
                } else if (bookChargeType == 2) {
                    setChargeTypeLoginOrFree();
                } else {
                    chargeType = 0;
                }
            } else if(msg.accessoryType == 2) {
                setChargeTypePayedOrActivateOrFree();
            }
        } else {
            setChargeTypeActivateOrPay();
        }
    }

    private void setChargeTypeLoginOrFree() {
        if(msg.goods.payed == 1 && MyApplication.instance.member.type == 2) {
            chargeType = 1;
        } else {
            chargeType = 0;
        }
    }

    private void setChargeTypePayedOrActivateOrFree() {
        if(msg.payed == 2) {
            chargeType = 0;
        } else {
            setChargeTypeActivateOrPay();
        }
    }

    private void setChargeTypeActivateOrPay() {
        if(!TextUtils.isEmpty(msg.accessoryAccessory)) {
            chargeType = 3;
        } else {
            chargeType = 2;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored whenever UITool.quickClick returns true.
        if (!UITool.quickClick()) {
            //如果消息是未读状态
            if (msg.readStatus == 1) {
                msgClickListener.onMsgRead(position, msg);
            }
            switch (v.getId()) {
                case R.id.rl_msg_container:
                    // After a container tap the container stops taking clicks until a later bind
                    // of an unread message re-enables it.
                    v.setClickable(false);
                    break;
                case R.id.rl_msg_accessory:
                    handleClickAccessory();
                    break;
                case R.id.btn_msg_accessory_buy:
                    // With goods present, chargeType 1 asks for login and every other value asks
                    // for payment.
                    if(msg.goods != null) {
                        if (chargeType == 1) {
                            msgClickListener.onMsgLoginClick(msg);
                        } else {
                            msgClickListener.onMsgPayClick(msg);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches an accessory tap by accessoryType. Types 1 and 2 need goods of the matching
     * class, and types outside 1 to 4 do nothing.
     */
    private void handleClickAccessory() {
        switch (msg.accessoryType) {
            case 1:
                if(msg.goods != null && msg.goods instanceof Book) {
                    // chargeType 3 sends the activation call, with accessory type 1 and the
                    // current member id, instead of opening the book.
                    if(chargeType == 3 && !TextUtils.isEmpty(msg.accessoryAccessory)) {
                        PersonalWorker.activate(msg.accessoryAccessory, MyApplication.instance.member.id, msg.goods.id, 1, msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier);
                    } else {
                        // Only a book with trialPage 0 is held back for payment (chargeType 2) or
                        // login (chargeType 1). Each break leaves the switch, so onMsgBookClick is
                        // skipped. In every other case the book opens with chargeType passed
                        // along.
                        if(((Book) msg.goods).trialPage == 0) {
                            if (chargeType == 2) {
                                msgClickListener.onMsgPayClick(msg);
                                break;
                            } else if (chargeType == 1) {
                                msgClickListener.onMsgLoginClick(msg);
                                break;
                            }
                        }
                        msgClickListener.onMsgBookClick(msg, chargeType);
                    }
                }
                break;
            case 2:
                if(msg.goods != null && msg.goods instanceof Series) {
                    if(chargeType == 3 && !TextUtils.isEmpty(msg.accessoryAccessory)) {
                        PersonalWorker.activate(msg.accessoryAccessory, MyApplication.instance.member.id, msg.goods.id, 2, msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier);
                    } else {
                        msgClickListener.onMsgSeriesClick(msg);
                    }
                }
                break;
            case 3:
                msgClickListener.onMsgServiceClick(msg);
                break;
            case 4:
                msgClickListener.onMsgUrlClick(msg);
                break;
        }
    }

    /**
     * Callbacks raised from taps: onMsgRead for an unread message, plus one call for the chosen
     * action. onMsgBookClick also receives the computed chargeType.
     */
    public interface OnMsgClickListener {
        void onMsgRead(int position, Message msg);

        void onMsgServiceClick(Message msg);

        void onMsgSeriesClick(Message msg);

        void onMsgBookClick(Message msg, int chargeType);

        void onMsgLoginClick(Message msg);

        void onMsgPayClick(Message msg);

        void onMsgUrlClick(Message msg);
    }
}
