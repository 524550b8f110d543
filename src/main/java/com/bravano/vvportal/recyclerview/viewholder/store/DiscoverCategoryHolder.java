/*
 * Renders one category card in the discover list: a title, an optional open count, and a grid of
 * child categories built anew on every bind. Rows are inflated inside the child container, six
 * cells wide on tablets and three on phones, with blank cells padding the last row. Taps on the
 * title, the count or a child cell all go to the same OnOpenMoreListener, differing in the id,
 * name and type passed.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class DiscoverCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final OnOpenMoreListener mOnOpenMoreListener;
    private int categoryId;
    private String categoryName;

    private TextView tvTitle;
    private TextView tvCount;
    private LinearLayout llCategoryChild;

    private final LayoutInflater inflater;

    public DiscoverCategoryHolder(View itemView, LayoutInflater inflater, OnOpenMoreListener mOnOpenMoreListener) {
        super(itemView);
        this.inflater = inflater;
        // The listeners are attached only after getView has found tvTitle and tvCount, since they
        // are still null before it.
        llCategoryChild = itemView.findViewById(R.id.ll_discover_category_child);
        getView(itemView);
        this.tvCount.setOnClickListener(this);
        this.tvTitle.setOnClickListener(this);
        this.mOnOpenMoreListener = mOnOpenMoreListener;
    }

    private void getView(View itemView) {
        tvTitle = itemView.findViewById(R.id.tv_discover_category_title);
        tvCount = itemView.findViewById(R.id.tv_discover_category_count);
    }

    /**
     * categoryId and categoryName are stored for onClick, which runs later and needs the values of
     * the most recent bind.
     */
    public void bindModel(Category category) {
        this.categoryId = category.id;
        this.categoryName = category.name;
        setCategoryNameCount(category);
        generateChild(category);
    }

    /**
     * The row count is the child count divided by the columns, rounded up. Example on a phone with
     * 7 children: 7 % 3 = 1, so 7 / 3 + 1 = 3 rows and 9 cells, of which the last 2 get no child
     * and stay blank.
     */
    private void generateChild(Category category) {
        int size = category.childList.size();

        int columnCount;

        if (MyApplication.instance.isPad) {
            columnCount = 6;
        } else {
            columnCount = 3;
        }

        int rowCount;
        if (size % columnCount == 0) {
            rowCount = size / columnCount;
        } else {
            rowCount = size / columnCount + 1;
        }
        // Clearing first is required because a recycled holder would otherwise keep the grid of
        // the category it showed before.
        llCategoryChild.removeAllViews();
        if (size != 0) {
            for (int i = 0; i < rowCount; i++) {
                LinearLayout llChild = (LinearLayout) inflater.inflate(R.layout
                        .layout_view_group_linear_layout, null);

                for (int j = 0; j < columnCount; j++) {
                    int position = i * columnCount + j;
                    CategoryChild categoryChild = null;
                    if (position < size) {
                        categoryChild = category.childList.get(position);
                    }
                    View v = inflater.inflate(R.layout.item_discover_category_child, null);
                    // Every cell gets weight 1 and a fixed height from the category_item_height
                    // dimension, so all cells in a row share its space equally, blank ones
                    // included.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) MyApplication.instance.getResources().getDimension(R.dimen.category_item_height), 1);
                    llChild.addView(v, params);
                    setChildView(v, categoryChild);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llCategoryChild.addView(llChild, params);
            }
        }
    }

    private void setCategoryNameCount(Category category) {
        TextTool.setText(tvTitle, categoryName);
        if (category.openCount == 0) {
            tvCount.setVisibility(View.GONE);
        } else {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(String.valueOf(category.openCount));
        }
    }

    /**
     * A null child leaves the cell blank with no listener and no tags, so it can never reach the
     * child branch of onClick.
     */
    private void setChildView(View v, CategoryChild child) {
        if (child != null) {
            v.setOnClickListener(this);
            v.setTag(R.id.child_category_id, child.id);
            v.setTag(R.id.child_category_name, child.name);
            TextView tvName = v.findViewById(R.id.tv_discover_category_child_name);
            TextTool.setText(tvName, child.name);
            TextView tvCount = v.findViewById(R.id.tv_discover_category_child_count);
            TextTool.setText(tvCount, String.valueOf(child.openCount));
        }
    }

    /**
     * Tapping the count opens the category with type 1 and tapping the title opens it with type 2;
     * any other click comes from a child cell, whose id and name are read back from the tags set
     * in setChildView.
     */
    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        int id = v.getId();
        if (id == R.id.tv_discover_category_count) {//打开分类
            mOnOpenMoreListener.onOpenMoreFragment(categoryId, "", 1, categoryName);
        } else if(id == R.id.tv_discover_category_title){
            mOnOpenMoreListener.onOpenMoreFragment(categoryId, "", 2, categoryName);
        }else {//打开子分类
            int childId = (int) v.getTag(R.id.child_category_id);
            String childName = (String) v.getTag(R.id.child_category_name);
            mOnOpenMoreListener.onOpenMoreFragment(childId, "", 1, childName);
        }
    }
}
