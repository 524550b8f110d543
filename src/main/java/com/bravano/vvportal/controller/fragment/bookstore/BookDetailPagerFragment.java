/*
 * Shows one page of book tiles, each with a cover image and a title: three tiles on phones and
 * five on tablets, as chosen by MyApplication.instance.isPad at each step. newInstance stores the
 * book list in the arguments, and onCreate reads it back and records its size. onCreateView then
 * finds the tile views, fills the first size tiles, hides the rest and wires clicks. Tapping a
 * tile passes the book at that slot to the OnOpenBookDetailListener set through
 * setOnOpenBookDetailListener.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

import java.util.ArrayList;

public class BookDetailPagerFragment extends VVPBaseFragment implements View.OnClickListener{

    /**
     * Tile roots, cover images and titles by slot; slots 4 and 5 are looked up only on tablets and
     * stay null on phones.
     */
    private View v1,v2,v3,v4,v5;
    private NetworkImageView iv1,iv2,iv3,iv4,iv5;
    private TextView tv1,tv2,tv3,tv4,tv5;
    /**
     * Books in slot order: index 0 fills tile 1, index 1 fills tile 2, and so on.
     */
    private ArrayList<Book> mBooks;
    /**
     * Stays 0 when there are no arguments or no list, and 0 hides every tile.
     */
    private int size;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    public static BookDetailPagerFragment newInstance(ArrayList<Book> books) {
        BookDetailPagerFragment bdpf = new BookDetailPagerFragment();
        Bundle data = new Bundle();
        // The list is stored as Serializable under "data", the same key onCreate reads back.
        data.putSerializable("data", books);
        bdpf.setArguments(data);
        return bdpf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Unchecked cast; it expects the ArrayList that newInstance put in.
            mBooks = (ArrayList<Book>)args.getSerializable("data");
            if (mBooks != null) {
                size = mBooks.size();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_book_detail_pager, container, false);
        getViews(contentView);
        setViews();
        setListeners();
        return contentView;
    }

    private void setViews() {
        setViewVisible();
    }

    private void setViewVisible() {
        // Each case fills the first size slots and hides the rest; e.g. size 2 on a tablet fills
        // tiles 1 and 2 and hides 3, 4 and 5. Cases 4 and 5 use slots 4 and 5 without the isPad
        // check, so those counts expect the tablet layout. A size above 5 matches no case and
        // leaves every tile as inflated.
        switch (size) {
            case 0:
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                if (MyApplication.instance.isPad) {
                    v4.setVisibility(View.GONE);
                    v5.setVisibility(View.GONE);
                }
                break;
            case 1:
                setView1();
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                if (MyApplication.instance.isPad) {
                    v4.setVisibility(View.GONE);
                    v5.setVisibility(View.GONE);
                }
                break;
            case 2:
                setView1();
                setView2();
                v3.setVisibility(View.GONE);
                if (MyApplication.instance.isPad) {
                    v4.setVisibility(View.GONE);
                    v5.setVisibility(View.GONE);
                }
                break;
            case 3:
                setView1();
                setView2();
                setView3();
                if (MyApplication.instance.isPad) {
                    v4.setVisibility(View.GONE);
                    v5.setVisibility(View.GONE);
                }
                break;
            case 4:
                setView1();
                setView2();
                setView3();
                setView4();
                v5.setVisibility(View.GONE);
                break;
            case 5:
                setView1();
                setView2();
                setView3();
                setView4();
                setView5();
                break;
        }
    }

    private void setListeners() {
        v1.setOnClickListener(this);
        v2.setOnClickListener(this);
        v3.setOnClickListener(this);
        // Tiles 4 and 5 have fields only on tablets, so they are wired only there.
        if (MyApplication.instance.isPad) {
            v4.setOnClickListener(this);
            v5.setOnClickListener(this);
        }
        // Every tile is marked clickable, including the ones hidden above.
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean bool) {
        v1.setClickable(bool);
        v2.setClickable(bool);
        v3.setClickable(bool);
        if (MyApplication.instance.isPad) {
            v4.setClickable(bool);
            v5.setClickable(bool);
        }
    }

    /**
     * setView1 to setView5 differ only in index and targets: slot N shows mBooks.get(N - 1).
     */
    private void setView1() {
        Book b = mBooks.get(0);
        // The last argument is 2 on tablets and 1 on phones; the URL is built from the company
        // identifier, book identifier and cover name.
        String imgUrl = ImageTool.getBookCoverUrl(b.companyIdentifier,b.identifier,b.cover,MyApplication.instance.isPad ? 2 : 1);
        ImageTool.setImageUrl(iv1,imgUrl,true);
        TextTool.setText(tv1, b.name);
    }

    private void setView2() {
        Book b = mBooks.get(1);
        String imgUrl = ImageTool.getBookCoverUrl(b.companyIdentifier,b.identifier,b.cover,MyApplication.instance.isPad ? 2 : 1);
        ImageTool.setImageUrl(iv2,imgUrl,true);
        TextTool.setText(tv2, b.name);
    }

    private void setView3() {
        Book b = mBooks.get(2);
        String imgUrl = ImageTool.getBookCoverUrl(b.companyIdentifier,b.identifier,b.cover,MyApplication.instance.isPad ? 2 : 1);
        ImageTool.setImageUrl(iv3,imgUrl,true);
        TextTool.setText(tv3, b.name);
    }

    private void setView4() {
        Book b = mBooks.get(3);
        String imgUrl = ImageTool.getBookCoverUrl(b.companyIdentifier,b.identifier,b.cover,MyApplication.instance.isPad ? 2 : 1);
        ImageTool.setImageUrl(iv4,imgUrl,true);
        TextTool.setText(tv4, b.name);
    }

    private void setView5() {
        Book b = mBooks.get(4);
        String imgUrl = ImageTool.getBookCoverUrl(b.companyIdentifier,b.identifier,b.cover,MyApplication.instance.isPad ? 2 : 1);
        ImageTool.setImageUrl(iv5,imgUrl,true);
        TextTool.setText(tv5, b.name);
    }

    private void getViews(View contentView) {
        v1 = contentView.findViewById(R.id.book_detail_pager_book1);
        v2 = contentView.findViewById(R.id.book_detail_pager_book2);
        v3 = contentView.findViewById(R.id.book_detail_pager_book3);
        iv1 = (NetworkImageView)v1.findViewById(R.id.iv_book_detail_pager);
        iv2 = (NetworkImageView)v2.findViewById(R.id.iv_book_detail_pager);
        iv3 = (NetworkImageView)v3.findViewById(R.id.iv_book_detail_pager);
        tv1 = (TextView)v1.findViewById(R.id.tv_book_detail_pager);
        tv2 = (TextView)v2.findViewById(R.id.tv_book_detail_pager);
        tv3 = (TextView)v3.findViewById(R.id.tv_book_detail_pager);

        // On phones, book4 and book5 are not looked up, so their fields keep null.
        if (MyApplication.instance.isPad) {
            v4 = contentView.findViewById(R.id.book_detail_pager_book4);
            v5 = contentView.findViewById(R.id.book_detail_pager_book5);
            iv4 = (NetworkImageView)v4.findViewById(R.id.iv_book_detail_pager);
            iv5 = (NetworkImageView)v5.findViewById(R.id.iv_book_detail_pager);
            tv4 = (TextView)v4.findViewById(R.id.tv_book_detail_pager);
            tv5 = (TextView)v5.findViewById(R.id.tv_book_detail_pager);
        }
    }

    public void setOnOpenBookDetailListener(OnOpenBookDetailListener onOpenBookDetailListener) {
        this.mOnOpenBookDetailListener = onOpenBookDetailListener;
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }

        // Starts at 0, so a view id that matches no case opens the first book.
        int index = 0;

        switch (v.getId()) {
            case R.id.book_detail_pager_book1:
                index = 0;
                break;
            case R.id.book_detail_pager_book2:
                index = 1;
                break;
            case R.id.book_detail_pager_book3:
                index = 2;
                break;
            case R.id.book_detail_pager_book4:
                index = 3;
                break;
            case R.id.book_detail_pager_book5:
                index = 4;
                break;
        }

        // The tile's index is used directly as the list index; the listener is called without a
        // null check, so it must be set before any tile is tapped.
        Book book = mBooks.get(index);
        mOnOpenBookDetailListener.onOpenBookDetail(book);
    }
}
