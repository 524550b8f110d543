/*
 * Starts keyword searches over a book's pages by queuing SearchTask objects on one
 * SearchTaskManager, and turns each finished task into a local broadcast. startSearch queues one
 * task per page with no result range, while startLimitSearch stores its arguments in fields and
 * queues a single ranged task for one page through startTask. Both calls are dropped while a
 * search is still queued or running, and stopSearchTask empties the queue and shuts the manager's
 * executor down.
 */
package com.bravano.vvportal.viewer.push.search;

import android.content.Intent;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.entity.Text;

public class SearchListManager {
	private String keyword;
	private int pageCount;
	
	private SearchTaskManager mSearchTaskManager = new SearchTaskManager();
	private int bookId;
	
	public void startSearch(String keyword ,int pageCount , int bookId) throws SdCardNotMountException
	{
		// Busy means tasks are still queued, or the last dispatched task has not yet finished
		// onPostExecute; a call made while busy is dropped, not queued for later.
		if(this.mSearchTaskManager.size() > 0 
				|| (this.mSearchTaskManager.getmLastTask() != null && this.mSearchTaskManager.getmLastTask().isTask()))
		{
			return;
		}
		// Page numbers are 1-based, so pageCount 3 queues pages 1, 2 and 3; start index 0 and need
		// count 0 keep every match on each page.
		for(int pageNo = 0 ; pageNo < pageCount ; pageNo++)
		{
			String xmlSavePath = FileTool.getSearchXmlFile(bookId, pageNo+1).getAbsolutePath();
			SearchTask myTask = new SearchTask(xmlSavePath, keyword, pageNo+1, new SearchTaskListener(), 0, 0);
			this.mSearchTaskManager.addTask(myTask);
		}
		
	}
	
	public void stopSearchTask()
	{
		// The queue is emptied before shutdown, so the worker's loop ends at its next queue check;
		// a task already passed to execute is not stopped here.
		cancelSearchTask();
		mSearchTaskManager.destroy();
	}
	
	private void cancelSearchTask()
	{
		mSearchTaskManager.deleteTasks();
	}
	
	private class SearchTaskListener implements SearchTask.SearchTaskObserver
	{
		@Override
		public void oneSearchTaskEnd(Text text ,String searchWord ,int resultIndex ,int resultNeedCount , boolean resultOnePageEnd)
		{
			Intent i = new Intent("com.bravano.vvportal.viewer.search.one.page.end");
			i.putExtra("kSearchOnePageResult", text);
			i.putExtra("kSearchWord", searchWord);
			BroadcastTool.sendLocalBroadcast(i);
		}
	}

	/******************************************************带分页******************************************************/
	private int prmStartIndex;
	private int prmPageNo;
	private int prmNeedCount;
	
	public void startLimitSearch(String key, int totalPage, int bId, int pageNo, int startIndex, int needCount) throws SdCardNotMountException {
		if(this.mSearchTaskManager.size() > 0 
				|| (this.mSearchTaskManager.getmLastTask() != null && this.mSearchTaskManager.getmLastTask().isTask())
				) {
			return;
		}
		this.keyword = key;
		this.pageCount = totalPage;
		this.bookId = bId;
		
		this.prmPageNo = pageNo;
		this.prmStartIndex = startIndex;
		this.prmNeedCount = needCount;
		
		this.startTask(prmPageNo, prmStartIndex, prmNeedCount);
	}

	private void startTask(int pageNo, int startIdx, int needCount) throws SdCardNotMountException {
		int newStartIdx;
		// A start above 0 is moved one past, so 3 keeps matches from the 4th on; 0 stays 0, which
		// keeps matches from the first.
		if(startIdx > 0) {
			newStartIdx = startIdx + 1;
		} else {
			newStartIdx = startIdx;
		}
		String xmlSavePath = FileTool.getSearchXmlFile(bookId, pageNo).getAbsolutePath();
		SearchTask myTask = new SearchTask(xmlSavePath, keyword, pageNo, new SearchTaskListener(), newStartIdx, needCount);
		mSearchTaskManager.addTask(myTask);
	}
}
