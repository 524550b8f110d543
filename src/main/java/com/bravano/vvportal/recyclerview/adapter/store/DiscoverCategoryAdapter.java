package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.store.DiscoverCategoryHolder;

import java.util.ArrayList;

/**
 * Category cards of the discover page (DiscoverCategoryHolder, layout holder_discover_category).
 * The holders report taps to this adapter, which passes them to the listener set last, so a
 * listener set again after the fragment is recreated reaches existing rows too.
 */
public class DiscoverCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnOpenMoreListener {

    private final LayoutInflater inflater;
    private final ArrayList<Category> mCategories;
    private OnOpenMoreListener mOnOpenMoreListener;

    /**
     * @param categories first categories to show, may be null
     */
    public DiscoverCategoryAdapter(Context context, ArrayList<Category> categories) {
        inflater = LayoutInflater.from(context);
        mCategories = new ArrayList<>();
        if (categories != null) {
            mCategories.addAll(categories);
        }
    }

    public void setClickListener(OnOpenMoreListener listener) {
        this.mOnOpenMoreListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_discover_category, parent, false);
        return new DiscoverCategoryHolder(view, inflater, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DiscoverCategoryHolder) holder).bindModel(mCategories.get(position));
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    public void refreshData(ArrayList<Category> categories) {
        mCategories.clear();
        if (categories != null) {
            mCategories.addAll(categories);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onOpenMoreFragment(int id, String identifier, int type, String title) {
        mOnOpenMoreListener.onOpenMoreFragment(id, identifier, type, title);
    }
}
