/*
 * Shows each entry of the "province" string array as one row of a RecyclerView. The array is read
 * once in the constructor, and its length fixes the row count; every row inflates holder_province
 * and gets the same click listener, and binding only sets that row's province text.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;

/**
 * Lists the provinces of the string array "province" for the province picker.
 */
public class ProvinceItemAdapter extends RecyclerView.Adapter<ProvinceHolder> {

    private final LayoutInflater mInflater;
    private final String[] provinces;
    private final ProvinceHolder.OnProvinceItemClickListener mListener;

    public ProvinceItemAdapter(Context context, ProvinceHolder.OnProvinceItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        // Loaded once here, so later resource changes need a new adapter.
        provinces = context.getResources().getStringArray(R.array.province);
        mListener = listener;
    }

    @Override
    public ProvinceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.holder_province, parent, false);
        return new ProvinceHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ProvinceHolder holder, int position) {
        // Position stays below provinces.length, because getItemCount reports exactly that.
        holder.bindModel(provinces[position]);
    }

    @Override
    public int getItemCount() {
        return provinces.length;
    }
}
