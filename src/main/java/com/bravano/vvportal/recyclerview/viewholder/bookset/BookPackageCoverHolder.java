/*
 * Shows a package channel's cover image and an action button. The constructor sizes the cover and
 * sets the click listeners. bindModel takes the channel's first series and first channel cover,
 * builds the cover URL and asks UITool.setPackageBtnAction for the button type. A cover click goes
 * to PackageCoverClickListener. A button click does the same as a cover click for type 0, starts a
 * series purchase for type 2 and does nothing for any other type.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class BookPackageCoverHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private ImageView btnAction;
    private NetworkImageView ivCover;
    private final BookSetChannelClickListener channelClickListener;
    private final boolean screenIsLand;
    private Series series;
    /**
     * Starts at 2 and is replaced on each bind that reaches the end; clickActionBtn acts only on 0
     * and 2.
     */
    private int btnActionType;
    private float ivRealHeight;
    private float ivRealWidth;
    private PackageCoverClickListener packageCoverClickListener;

    public BookPackageCoverHolder(View itemView, boolean screenIsLand, BookSetChannelClickListener channelClickListener, float ivRealHeight, float ivRealWidth, PackageCoverClickListener packageCoverClickListener) {
        super(itemView);
        this.screenIsLand = screenIsLand;
        this.channelClickListener = channelClickListener;
        this.packageCoverClickListener = packageCoverClickListener;
        this.ivRealHeight = ivRealHeight;
        this.ivRealWidth = ivRealWidth;

        btnActionType = 2;

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        ivCover = (NetworkImageView) itemView.findViewById(R.id.iv_book_package_cover);
        btnAction = (ImageView) itemView.findViewById(R.id.btn_book_package_action);
    }

    private void setViews() {
        btnAction.setOnClickListener(this);
        ivCover.setOnClickListener(this);

        // The cover size is fixed once per holder, with the float sizes truncated to int.
        final ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
        lp.height = (int) ivRealHeight;
        lp.width = (int) ivRealWidth;
        ivCover.setLayoutParams(lp);
    }

    public void bindModel(Channel channel) {

        // With no series the method returns and leaves the image and button from an earlier bind.
        if (channel.seriesList.isEmpty()) return;

        series = channel.seriesList.get(0);
        // Read before the book check, so seriesChannelCovers needs at least one entry whenever
        // seriesList is non-empty; otherwise get(0) throws IndexOutOfBoundsException.
        String channelCover = channel.seriesChannelCovers.get(0);

        // series has already been replaced here, but with no books the image and button keep their
        // earlier state.
        if (series.mBooks.isEmpty()) return;

        // The URL uses the series' company identifier, the channel identifier and the series
        // identifier, along with the current screen orientation.
        String channelCoverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand, series.companyIdentifier, channel.identifier, series.identifier, channelCover);
        ImageTool.setImageUrl(ivCover, channelCoverUrl, false);

        btnActionType = UITool.setPackageBtnAction(series, btnAction);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_book_package_action:
                clickActionBtn();
                break;
            case R.id.iv_book_package_cover:
                clickCover();
                break;
        }
    }

    private void clickActionBtn() {
        // Type 0 behaves like a cover click, type 2 starts a purchase of the whole series, and any
        // other type is ignored.
        switch (btnActionType) {
            case 0:
                clickCover();
                break;
            case 2:
                channelClickListener.onClickToPay(series.id, 2, series.name, String.valueOf(series.curPrice), series.companyIdentifier, series.identifier, series.companyId, series.thumb);
                break;
        }
    }

    private void clickCover() {
        packageCoverClickListener.packageCoverClick();
    }

    /**
     * Implemented by the owner of this holder to handle a click on the package cover.
     */
    public interface PackageCoverClickListener{
        void packageCoverClick();
    }
}
