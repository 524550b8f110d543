/*
 * MessageAdapter is a RecyclerView adapter that lists messages. When the list is empty it shows
 * exactly one placeholder row instead. getItemCount and getItemViewType must agree on emptiness so
 * that row 0 becomes a NoPurchaseHolder. refreshData replaces the list, addData prepends new
 * messages, and msgRead marks one row and redraws it.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;

import java.util.ArrayList;
import java.util.Collections;

public class MessageAdapter extends RecyclerView.Adapter {

    private static final int VIEW_TYPE_NO_MESSAGE = 0;
    private static final int VIEW_TYPE_NORMAL_MESSAGE = 1;

    private LayoutInflater mInflater;
    private ArrayList<Message> messages;
    private boolean screenIsLand;
    /**
     * Starts true and becomes false only when refreshData receives a null or empty list. It is
     * passed to the placeholder holder to decide whether the face is hidden.
     */
    private boolean hideCryFace;
    private MessageHolder.OnMsgClickListener msgClickListener;
    private NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener;

    public MessageAdapter(Context context, boolean screenIsLand, MessageHolder.OnMsgClickListener msgClickListener, NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener) {
        this.screenIsLand = screenIsLand;
        mInflater = LayoutInflater.from(context);
        this.msgClickListener = msgClickListener;
        this.noPurchaseHeightListener = noPurchaseHeightListener;
        messages = new ArrayList<>();
        hideCryFace = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View view;
        if (viewType == VIEW_TYPE_NO_MESSAGE) {
            view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
            vh = new NoPurchaseHolder(view, noPurchaseHeightListener);
        } else {
            view = mInflater.inflate(R.layout.holder_message, parent, false);
            vh = new MessageHolder(view, screenIsLand, msgClickListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the position, selects the binding. The placeholder is always
        // bound with the fixed value 1.
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).bindModel(messages.get(position), position);
        } else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).bindModel(1, hideCryFace);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty. Every position is either all
        // messages, or a single placeholder at position 0.
        return messages.size() == 0 ? VIEW_TYPE_NO_MESSAGE : VIEW_TYPE_NORMAL_MESSAGE;
    }

    @Override
    public int getItemCount() {
        int imagesSize = messages.size();
        if (imagesSize == 0) {
            // 如果个数为空 继续返回一个 占位的view
            imagesSize = 1;
        }
        return imagesSize;
    }

    public void refreshData(ArrayList<Message> mMessages) {
        // Cleared first and set back only when real data arrives, so an empty refresh shows the
        // face.
        hideCryFace = false;
        messages.clear();
        if (mMessages != null && !mMessages.isEmpty()) {
            hideCryFace = true;
            messages.addAll(mMessages);
        }
        notifyDataSetChanged();
    }

    public void addData(ArrayList<Message> mMessages) {
        if(mMessages != null && !mMessages.isEmpty()) {
            hideCryFace = true;
            // Sorts the caller's list in place by Message's natural order. Inserting each item at
            // index 0 then reverses that order: sorted [a, b, c] ends up as c, b, a ahead of the
            // existing messages.
            Collections.sort(mMessages);
            for (int i = 0; i < mMessages.size(); i++) {
                messages.add(0, mMessages.get(i));
            }
            notifyDataSetChanged();
        }
    }

    public void msgRead(int position) {
        // position must be a valid index into messages. In the placeholder state the list is
        // empty, so any call throws IndexOutOfBoundsException.
        messages.get(position).readStatus = 2;
        notifyItemChanged(position);
    }
}
