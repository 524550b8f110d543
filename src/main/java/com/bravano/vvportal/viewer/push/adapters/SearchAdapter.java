package com.bravano.vvportal.viewer.push.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;

import java.util.ArrayList;

/**
 * Rows of the in-book search list. Each row shows the chapter the hit is in, its page out of the
 * searched pages, and the highlighted snippet built by SearchTask. The list it shows is the
 * shared result list of ViewerDataFragment, so row positions match that list.
 */
public class SearchAdapter extends ArrayAdapter<SearchListItem> {

    private final LayoutInflater mInflater;
    private final int resource;
    private final ArrayList<BookMenu> menuList;
    private int searchEndPage;

    public SearchAdapter(Context context, int resource, ArrayList<SearchListItem> items, ArrayList<BookMenu> menus) {
        super(context, resource, items);
        this.mInflater = LayoutInflater.from(context);
        this.resource = resource;
        this.menuList = menus;
    }

    /**
     * Last page the search covers; shown as the total in each row's page label.
     */
    public void setSearchEndPage(int endPage) {
        searchEndPage = endPage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.tvChapter = (TextView) convertView.findViewById(R.id.tv_viewer_search_chapter);
            holder.tvPage = (TextView) convertView.findViewById(R.id.tv_viewer_search_page);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_viewer_search_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchListItem item = getItem(position);
        int pageNo = item.getPageNo();

        BookMenu chapter = findChapter(pageNo);
        if (chapter != null) {
            holder.tvChapter.setText(chapter.menuValue);
            holder.tvChapter.setVisibility(View.VISIBLE);
        } else {
            holder.tvChapter.setText("");
            holder.tvChapter.setVisibility(View.GONE);
        }
        holder.tvPage.setText(getContext().getString(R.string.viewer_search_item_page, pageNo, searchEndPage));
        holder.tvContent.setText(item.getItem());

        return convertView;
    }

    /**
     * The chapter holding a page is the entry with the highest start page not after it; among
     * entries starting on the same page the deepest level wins. Returns null before the first
     * entry or when the book has no table of contents.
     */
    private BookMenu findChapter(int pageNo) {
        BookMenu found = null;
        if (menuList != null) {
            for (BookMenu bookMenu : menuList) {
                if (bookMenu.menuPage > pageNo) continue;
                if (found == null || bookMenu.menuPage > found.menuPage
                        || (bookMenu.menuPage == found.menuPage && bookMenu.menuLevel > found.menuLevel)) {
                    found = bookMenu;
                }
            }
        }
        return found;
    }

    static class ViewHolder {
        TextView tvChapter;
        TextView tvPage;
        TextView tvContent;
    }
}
