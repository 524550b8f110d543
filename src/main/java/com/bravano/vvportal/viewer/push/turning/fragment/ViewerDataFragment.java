/*
 * Holds search state across activity recreation: as a retained fragment it keeps the result items,
 * a map from page number to integer lists and the user's selected item. The collections are
 * created lazily by their getters. The getters return the live collections, so callers' changes
 * alter the stored data.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.bravano.vvportal.viewer.push.entity.SearchListItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewerDataFragment extends Fragment {
    private SearchListItem userSelectText;
    private ArrayList<SearchListItem> resultTextList;
    private HashMap<Integer, ArrayList<Integer>> resultSiteList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields, when the activity is recreated on a
        // configuration change such as rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void addResultText(ArrayList<SearchListItem> resultText) {
        ArrayList<SearchListItem> resultTextList = getResultTextList();
        resultTextList.addAll(resultText);
    }

    public void addResultSite(int pageNo, ArrayList<Integer> resultSite) {
        HashMap<Integer, ArrayList<Integer>> resultSiteList = getResultSiteList();
        // put replaces any list already stored for pageNo rather than merging with it.
        resultSiteList.put(pageNo, resultSite);
    }

    public void setUserSelectText(SearchListItem userSelectText) {
        this.userSelectText = userSelectText;
    }

    public ArrayList<SearchListItem> getResultTextList() {
        if (resultTextList == null) {
            resultTextList = new ArrayList<>();
        }
        return resultTextList;
    }

    public HashMap<Integer, ArrayList<Integer>> getResultSiteList() {
        if (resultSiteList == null) {
            resultSiteList = new HashMap<>();
        }
        return resultSiteList;
    }

    public SearchListItem getUserSelectText() {
        return userSelectText;
    }

    public void clearResultTextList() {
        // Clearing empties the collection but keeps it, so references obtained earlier stay valid;
        // if none has been created yet, nothing happens.
        if (resultTextList != null) {
            resultTextList.clear();
        }
    }

    public void clearResultSiteList() {
        if (resultSiteList != null) {
            resultSiteList.clear();
        }
    }

    public void clearUserSelectText() {
        userSelectText = null;
    }
}
