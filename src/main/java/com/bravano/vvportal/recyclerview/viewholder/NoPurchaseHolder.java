package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * Placeholder row of an empty purchase, message or service list (layout holder_no_purchase). It
 * fills the list's height and shows an icon with a text for the list type.
 */
public class NoPurchaseHolder extends RecyclerView.ViewHolder {

    public static final int TYPE_PURCHASE = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_SERVICE = 2;

    private final NoPurchaseHeightListener mHeightListener;
    private final View ivFace;
    private final TextView tvText;

    public NoPurchaseHolder(View itemView, NoPurchaseHeightListener heightListener) {
        super(itemView);
        this.mHeightListener = heightListener;
        ivFace = itemView.findViewById(R.id.iv_no_purchase);
        tvText = (TextView) itemView.findViewById(R.id.tv_no_purchase);
    }

    /**
     * @param type        TYPE_PURCHASE, TYPE_MESSAGE or TYPE_SERVICE
     * @param hideCryFace true while no data has arrived yet: the row stays blank
     */
    public void bindModel(int type, boolean hideCryFace) {
        // The height is 0 until the page has been laid out; the layout height is kept then.
        int height = mHeightListener.getNoPurchaseHeight();
        if (height > 0) {
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.height = height;
            itemView.setLayoutParams(lp);
        }

        switch (type) {
            case TYPE_PURCHASE:
                tvText.setText(R.string.no_purchase_text);
                break;
            case TYPE_MESSAGE:
                tvText.setText(R.string.no_message_text);
                break;
            case TYPE_SERVICE:
                tvText.setText(R.string.no_service_text);
                break;
        }

        int visibility = hideCryFace ? View.INVISIBLE : View.VISIBLE;
        ivFace.setVisibility(visibility);
        tvText.setVisibility(visibility);
    }

    public interface NoPurchaseHeightListener {
        /**
         * @return the height the placeholder should fill, usually the page's height
         */
        int getNoPurchaseHeight();
    }
}
