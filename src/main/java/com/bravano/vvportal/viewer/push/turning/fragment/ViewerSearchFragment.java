/*
 * Runs the in-book keyword search popup of a BookActivity and collects its results page by page.
 * Pressing Enter in the search field starts a background SearchListManager run. Each finished page
 * arrives as a local broadcast that the receiver registered in onAttach picks up.
 * updateSearchResult adds that page's hits to the activity's ViewerDataFragment and refreshes the
 * list, and tapping a hit turns the book to its page through the host activity. The keyword, the
 * popup's visibility and the page count live in the shared ViewerBookState singleton. onAttach
 * must run before onCreateView, because the view setup reads mActivity.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.push.adapters.SearchAdapter;
import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.search.SearchListManager;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.turning.interfaces.TurnPageByPageNoListener;
import com.bravano.vvportal.viewer.push.view.CustomSearchView;

/**
 * The fragment only hides itself and is never removed here, so the search state on this instance
 * and in ViewerBookState survives while the popup is hidden.
 */
public class ViewerSearchFragment extends Fragment{

    private ImageButton btnSearchBack;
    private TextView btnSearchClear;
	private CustomSearchView etSearch; // 搜索输入栏
	private ListView lvSearch; // 搜索结果
	private SearchAdapter searchAdapter;
	private SearchListManager mSearchListManager; // 后台搜索管理
	/**
	 * Counts the page-end broadcasts received for the current search and is capped at
	 * searchEndPage; reaching that value marks the search as finished.
	 */
	private int mSearchTaskCount;
    private View rlBackSearch;
    private TextView tvSearchLabel;
	private View rlPopupSearch;
    private BookActivity mActivity;
	/**
	 * True from the start of a search until its last page is counted. It is saved across
	 * recreation to decide whether to rerun the search or restore the label.
	 */
	private boolean isSearching;
	/**
	 * Number of pages the search covers, set by refreshSearchEndPage and also used as the expected
	 * number of page-end broadcasts.
	 */
	private int searchEndPage;

    private ViewerSearchReceiver viewerSearchReceiver;
	private ViewerSearchListener viewerSearchListener;

    private ViewerBookState bookState;


    private static final String KEY_SEARCH_STATE = "search_state";
    private static final String KEY_SEARCH_LABEL = "search_label";


    /**
     * The host activity is passed in as this listener in setViews, so BookActivity has to
     * implement it.
     */
    public interface ViewerSearchListener extends TurnPageByPageNoListener
    {
    	void onHiddenHighlightSearch();
    }
    
	public static ViewerSearchFragment newInstance() {
        ViewerSearchFragment fragment = new ViewerSearchFragment();
        return fragment;
    }

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        // The cast means any host that is not a BookActivity fails here with a ClassCastException.
        mActivity = ( BookActivity ) activity;
        // The receiver lives from attach to detach, so results keep arriving while the popup is
        // only hidden.
        initViewerSearchReceiver();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Stopping the task after unregistering means no further pages are searched for a fragment
        // that can no longer receive them.
        BroadcastTool.unregisterLocalReceiver( viewerSearchReceiver );
        if ( mSearchListManager != null ) {
            mSearchListManager.stopSearchTask();
        }
    }

    private void initViewerSearchReceiver()
    {
        viewerSearchReceiver = new ViewerSearchReceiver();
        // This action string must match the one checked in ViewerSearchReceiver.onReceive.
        IntentFilter filter = new IntentFilter( "com.bravano.vvportal.viewer.search.one.page.end" );
        BroadcastTool.registerLocalReceiver( viewerSearchReceiver, filter );
    }

    public void hiddenSearchDialog()
    {
        // If the activity or its fragment manager is missing, nothing happens, including the
        // update of searchBarVisible.
        if ( null != mActivity && null != mActivity.fragmentManager )
        {
            FragmentManager fragmentManager = mActivity.fragmentManager;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide( this ).commit();
            // onCreateView reads this flag to decide whether to restore the search or hide itself
            // again.
            bookState.searchBarVisible = false;
            UITool.hideInput( mActivity );
        }
    }

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
        outState.putBoolean( KEY_SEARCH_STATE, isSearching );
        // The label is saved only for a finished search. A search still running when state is
        // saved is rerun in resumeSearchData instead, because its progress would be lost.
        if ( !isSearching ) {
            outState.putString( KEY_SEARCH_LABEL, tvSearchLabel.getText().toString() );
        }
	}

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.viewer_layout_search_popup, container, false );
		// bookState must be set before setViews, which reads searchKeyWord and pageCounts from it.
		bookState = ViewerBookState.getInstance();
		getViews( view );
		setViews( );
        if ( bookState.searchBarVisible ) {
            resumeSearchData( savedInstanceState );
        } else {
            hiddenSearchDialog();
        }
		return view;
	}

    /**
     * There are two restore paths: rerun an unfinished search, or only put back the finished
     * search's label and redraw the list.
     */
    private void resumeSearchData ( Bundle savedInstanceState ) {
	    if ( null != savedInstanceState ) {
            boolean searchingState = savedInstanceState.getBoolean( KEY_SEARCH_STATE );
            if ( searchingState ) {
                try {
                    // checkSearch rerun example: saved keyword "cat" is put in the field and the
                    // stored keyword is blanked, so doSearchAction sees "cat" as new and starts
                    // again.
                    checkSearch();
                } catch ( SdCardNotMountException e ) {
                    LogTool.error( e );
                }
            } else {
                String searchLabel = savedInstanceState.getString( KEY_SEARCH_LABEL );
                if ( null == searchLabel ) {
                    searchLabel = "";
                }
                tvSearchLabel.setText( searchLabel );
                lvSearch.invalidateViews();
                searchAdapter.notifyDataSetChanged();
            }
        }
    }

	private void getViews( View searchView ) {
		rlBackSearch = searchView.findViewById( R.id.back_search_layout );
		rlPopupSearch = searchView.findViewById( R.id.popup_search_layout );
		etSearch = (CustomSearchView) searchView.findViewById( R.id.search_text_field );
		lvSearch = (ListView) searchView.findViewById( R.id.search_list_view );
		btnSearchBack = (ImageButton) searchView.findViewById( R.id.popup_search_back );
		btnSearchClear = (TextView) searchView.findViewById( R.id.popup_search_clear );
		tvSearchLabel = (TextView) searchView.findViewById( R.id.viewer_tv_search_count );
	}

	private void setViews() {
		setPadSearchViewSize();
		SearchViewOnKeyListener onKeyListener = new SearchViewOnKeyListener();
		etSearch.setOnKeyListener( onKeyListener );
        etSearch.setText( bookState.searchKeyWord );
        etSearch.setFocusable( true );
        etSearch.setSearchTextListener( new SearchListener() );
		// The adapter is built on the data fragment's result list, so the item click handler can
		// index that same list by position.
		searchAdapter = new SearchAdapter(mActivity, R.layout.viewer_item_search_result,
	    	mActivity.getViewerDataFragment().getResultTextList(), bookState.bookMenuArray);
		lvSearch.setAdapter(searchAdapter);
		// This must follow adapter creation, because refreshSearchEndPage writes into
		// searchAdapter.
		refreshSearchEndPage();
		setSearchListCloseListener();
		setSearchListItemClickListener();
		setSearchListClearListener();
		setBackViewClickListener();
		setViewerSearchListener( mActivity );
	}
	
	/**
	 * Example: with pageCounts 20, searchEndPage is 19 when shidu is set and 20 otherwise. The
	 * adapter gets the same value.
	 */
	public void refreshSearchEndPage () {
		// 书籍
		if ( bookState.shidu ) {
			searchEndPage = bookState.pageCounts - 1;
		} else {
			searchEndPage = bookState.pageCounts;
		}
		searchAdapter.setSearchEndPage( searchEndPage );
	}
	
	private void setPadSearchViewSize() {
		// Only on pads is the popup resized and pinned to the right below the header bar. Phones
		// keep the XML layout.
		if ( MyApplication.instance.isPad ) {
            Resources res = getResources();
            float width = res.getDimension( R.dimen.viewer_search_view_width );
            float height = res.getDimension( R.dimen.viewer_search_view_height );
            float y = res.getDimension( R.dimen.viewer_header_bar_height );
			RelativeLayout.LayoutParams layoutParams = ( RelativeLayout.LayoutParams ) rlPopupSearch.getLayoutParams();
			layoutParams.rightMargin  = (int) res.getDimension( R.dimen.viewer_search_right_margin );
			layoutParams.topMargin    = (int) y;
			layoutParams.width        = (int) width;
			layoutParams.height       = (int) height;
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlPopupSearch.setLayoutParams(layoutParams);
		}
	}

	private void setViewerSearchListener(ViewerSearchListener listener) {
		viewerSearchListener = listener;
	}

	private void checkSearch() throws SdCardNotMountException {
		// A null or empty keyword leaves the popup untouched.
		if ( bookState.searchKeyWord != null && !"".equals( bookState.searchKeyWord )) {
			etSearch.setText(bookState.searchKeyWord);
			// Blanking the stored keyword makes doSearchAction treat the restored text as a new
			// keyword instead of ignoring it as a repeat.
			bookState.searchKeyWord = "";
			doSearchAction(); // 执行搜索
		}
	}

	private void setSearchListCloseListener() {
        btnSearchBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                hiddenSearchDialog();
			}
		});
	}

	private void setSearchListItemClickListener() {
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (mActivity != null) {
					ViewerDataFragment dataFragment = mActivity.getViewerDataFragment();
					// Position indexes the data fragment's result list directly, matching the
					// adapter's rows.
					SearchListItem textItem = (SearchListItem)dataFragment.getResultTextList()
							.get(position);
					int pageNo = textItem.getPageNo();
					// On phones the popup closes before the page turns. On pads it stays open next
					// to the page.
					if ( !MyApplication.instance.isPad ) {
                        hiddenSearchDialog();
                        // The flag is cleared again here because hiddenSearchDialog skips its
                        // update when the activity's fragmentManager is null.
                        bookState.searchBarVisible = false;
					}
					if ( viewerSearchListener != null ) {
						// The chosen item is stored before onTurnPage so the data fragment already
						// holds it when the page turns.
						dataFragment.setUserSelectText( textItem );
						viewerSearchListener.onTurnPage( pageNo );
					}
				}
			}
		});
	}

	private void setSearchListClearListener() {
		btnSearchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearchDataAndView();
			}
		});
	}

	private void setBackViewClickListener() {
		// An empty listener still makes the popup clickable, so taps on it are handled here.
		rlPopupSearch.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		rlBackSearch.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the background closes the popup only on pads.
				if ( MyApplication.instance.isPad )
                    hiddenSearchDialog();
			}
		});
	}

	/**
	 * Trims the input and converts it with MyUtil.convertKeywordMark. Repeating the stored keyword
	 * does nothing, so its results stay. An empty keyword clears the results without searching. A
	 * different keyword clears the old results and starts a new SearchListManager.
	 */
	private void doSearchAction() throws SdCardNotMountException {
        hideKeyboard();
		String keyword = etSearch.getText().toString().trim();
		keyword = MyUtil.convertKeywordMark( keyword );
		if ( keyword.equals( "" ) || !keyword.equals( bookState.searchKeyWord ) ) {
			clearSearchResult();// 清除搜索数据
			if ( !keyword.equals( "" ) ) { // 点击搜索，输入项不为""，开启搜索管理类，搜索
				mSearchListManager = new SearchListManager();
				isSearching = true;
				// The receiver compares broadcasts against this stored keyword, so late pages from
				// an earlier keyword are dropped.
				bookState.searchKeyWord = keyword; // 把搜索内容记录于全局变量中
				etSearch.clearFocus();
				tvSearchLabel.setText(mActivity.getString(R.string.searching));
				mSearchListManager.startSearch( keyword, searchEndPage, bookState.bookId );
			}
		}
	}

	private void hideKeyboard() {
        UITool.hideInput(mActivity);
	}

	public void clearSearchDataAndView() {
		clearSearchData();
		if ( viewerSearchListener != null ) {
			viewerSearchListener.onHiddenHighlightSearch();
		}
	}

	public void clearSearchData() {
		clearSearchResult();
		clearSearchText();
	}

	/**
	 * Stops the running task, empties the adapter and the data fragment's lists, and resets the
	 * counter and flags. Blanking searchKeyWord also makes the receiver reject any broadcast still
	 * in flight.
	 */
	private void clearSearchResult() {
		if (mSearchListManager != null) {
			mSearchListManager.stopSearchTask();
		}
		if (searchAdapter != null) {
			searchAdapter.clear();
		}
		if (mActivity != null) {
			ViewerDataFragment dataFragment = mActivity.getViewerDataFragment();
			dataFragment.clearResultSiteList();
			dataFragment.clearResultTextList();
			dataFragment.clearUserSelectText();
		}
		if (tvSearchLabel != null)
			tvSearchLabel.setText("");
		isSearching = false;
		mSearchTaskCount = 0;
		bookState.searchKeyWord = "";
	}

	private void clearSearchText() {
		if (etSearch != null)
			etSearch.setText("");
	}

	private class SearchViewOnKeyListener implements View.OnKeyListener
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					try {
						doSearchAction();
					} catch (SdCardNotMountException e) {
						LogTool.error( e );
					}
				}
			}
			// Returning false lets the field still handle the key itself after the search is
			// started.
			return false;
		}
	}

    /**
     * The search field's own clear action does the full reset, including removing search
     * highlighting through the listener.
     */
    private class SearchListener implements CustomSearchView.SearchClearListener {
        @Override
        public void clearText() {
            clearSearchDataAndView();
        }
    }

	/**
	 * The visibility flag is cleared first, so it stays false even if hiddenSearchDialog returns
	 * early.
	 */
	public void exitSearchView() {
        bookState.searchBarVisible = false;
		clearSearchDataAndView();
        hiddenSearchDialog();
	}

	private void updateSearchResult(Text text) {
		// Every accepted broadcast counts toward completion, even one with a null Text or after
		// the search has finished.
		mSearchTaskCount++;
		if (text != null && isSearching) {
			if ( mActivity != null ) {
				mActivity.getViewerDataFragment().addResultSite( text.getPageNo(), text.getSearchSites() );
				mActivity.getViewerDataFragment().addResultText( text.getSearchResults() );
			}
			lvSearch.invalidateViews();
			searchAdapter.notifyDataSetChanged();
			// Example: with searchEndPage 19, the 19th page sets the label to the hit count (or no
			// result) and ends the search. Later broadcasts are then ignored because isSearching
			// is false.
			if (mSearchTaskCount > searchEndPage)
				mSearchTaskCount = searchEndPage;
			if (mSearchTaskCount == searchEndPage) {
				if ( searchAdapter.getCount() == 0 ) {
					tvSearchLabel.setText( getString( R.string.search_no_result ) );
				} else {
					tvSearchLabel.setText( String.format( getString( R.string.search_result ), searchAdapter.getCount() ) );
				}
				isSearching = false;
			}

			// When BookUtil.checkShowPage accepts the orientation, the visible pages and the
			// current count, onTurnPage is called again for the current left page.
			if ( BookUtil.checkShowPage( mActivity.isLand, bookState.leftPageNo, bookState.rightPageNo, mSearchTaskCount ) ) {
				if ( viewerSearchListener != null ) {
					viewerSearchListener.onTurnPage( bookState.leftPageNo );
				}
			}
		}
	}

    /**
     * Only page-end broadcasts whose kSearchWord equals the current stored keyword reach
     * updateSearchResult.
     */
    private class ViewerSearchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.bravano.vvportal.viewer.search.one.page.end".equals( action ) ) {
                String searchWord = intent.getStringExtra( "kSearchWord" );
                Text text = ( Text ) intent.getSerializableExtra( "kSearchOnePageResult" );
                if ( searchWord != null && searchWord.equals( bookState.searchKeyWord ) ) {
                    updateSearchResult( text );
                }
            }
        }
    }
}
