/*
 * Searches one page's text for a keyword as an AsyncTask. doInBackground decrypts the page's
 * cached XML, reads its text through TextXMLParser, and fills a Text with highlighted snippets and
 * keyword positions; onPostExecute then hands that Text and the range details to the observer. A
 * static counter, raised in doInBackground and lowered in onPostExecute, backs isAvailable, which
 * SearchTaskManager polls before starting each task. When needItemCount is non-zero, matches are
 * kept by 1-based ordinal from startIndex to needItemCount, and endIndex and totalItemCount record
 * where the kept range stopped.
 */
package com.bravano.vvportal.viewer.push.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.parser.TextXMLParser;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.viewer.push.util.FileCache;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTask extends AsyncTask<Context, Void, Text> {
	
	/**
	 * Static counter shared by all tasks. With a limit of 0, isAvailable is true only while the
	 * count is 0 or less. The count rises in doInBackground and falls in onPostExecute (main
	 * thread); volatile, as SearchTaskManager's worker spins on it and must see the fall.
	 */
	private static volatile int mActiveTaskNumber = 0;
	private static final int MAX_TASK_NUMBER = 0;
	
	private Text text;
	private String mCacheFilePath, mSearchWord;
	private SearchTaskObserver mSearchTaskObserver;
	/**
	 * Set at the start of doInBackground and cleared at the end of onPostExecute;
	 * SearchListManager reads it through the manager's last task.
	 */
	private boolean isTask;					//任务是否执行中
	private int mPageNo;
	
	/**
	 * 0 keeps every match; otherwise this is the highest 1-based match ordinal to keep, not a
	 * count.
	 */
	private final int needItemCount;
	private final int startIndex;
	/**
	 * Ordinal of the last kept snippet match; it stays 0 when none is kept.
	 */
	private int endIndex;
	private int totalItemCount;
	
	public SearchTask(String cacheFilePath, String searchWord, int pageNo, 
			SearchTaskObserver searchTaskObserver, int startIdx, int needCount) {
		mCacheFilePath = cacheFilePath;
		mSearchWord = searchWord;
        mPageNo = pageNo;
        mSearchTaskObserver = searchTaskObserver;
        startIndex = startIdx;
        needItemCount = needCount;
	}
	
	public static Boolean isAvailable() 
	{
		return mActiveTaskNumber <= MAX_TASK_NUMBER ? true : false;
	}
	
	@Override
	protected Text doInBackground(Context... params) 
	{
		isTask = true;
		// increase active task number
        mActiveTaskNumber ++;	
        
        //获取课件内容
        // 解密
    	InputStream inputStream = FileCache.decryptXml(new File(mCacheFilePath));
        TextXMLParser textParser = new TextXMLParser();
        String compare = textParser.getPageContent(inputStream);   
        
        //准备返回对象
        text = new Text();
        ArrayList<SearchListItem> results;
        ArrayList<Integer> sites = new ArrayList<Integer>();    
        
        //设置搜索结果
        if(compare != null && !compare.equals("")) 
        {
        	//设置搜索信息
        	results = getSearchResult(mPageNo, mSearchWord, compare);
        	setKeywordSites(sites, mSearchWord, compare); 
        	//写入搜索信息
        	text.setSearchResults(results);
            text.setSearchSites(sites);
            text.setPageNo(mPageNo);
        }
        
        return text;
	}
	
	/**
	 * 获取关键词的坐标并加入sites
	 * @param sites
	 * @param mSearchWord
	 * @param compare
	 */
	private void setKeywordSites(ArrayList<Integer> sites,String mSearchWord, String compare)
	{
		ArrayList<Integer> tempinx = getKeywordSite(mSearchWord, compare);
		sites.addAll(tempinx);
	}
	
	/*
	 * 取得结果 
	 * mSearchWord:关键词 compare:一页的所有内容
	 */
	@SuppressLint("UseSparseArrays") 
	private ArrayList<SearchListItem> getSearchResult(int pageNo ,String mSearchWord, String compare)
	{
		// Each snippet is the keyword, quoted so it matches literally, with up to 5 characters of
		// context on each side; [\s\S] also takes line breaks. Because the leading context is
		// greedy and matches do not overlap, nearby hits merge: searching "ab" in "abab" gives one
		// snippet "abab" with both hits highlighted.
		String str = "[\\s\\S]{0,5}" + Pattern.quote(mSearchWord) + "[\\s\\S]{0,5}";
		Pattern p = Pattern.compile(str, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(compare); // 获取 matcher 对象
		ArrayList<SearchListItem> result = new ArrayList<SearchListItem>();
        int i = 0;
       
        
        while (m.find()) {
        	i++;
        	// The ordinal i also counts skipped matches. For example, startIndex 4, needItemCount
        	// 10 and 12 matches keep matches 4 to 10, leaving endIndex 10 and totalItemCount 12.
        	if(needItemCount != 0 && (i < startIndex || i > needItemCount)) {
        		continue;
        	}
        	endIndex = i;
        	
            SearchListItem item = new SearchListItem();
            item.setPageNo(pageNo);
            
        	//搜索结果的起始坐标设定索引数组, 关键词变色显示
        	int strStartIdx = m.start();
        	
            /*设置结果索引数组需要*/
            //索引
            ArrayList<Integer> list = new ArrayList<Integer>();
            
            String strValue = m.group();
        	
            //正则查找关键词
            Pattern p1 = Pattern.compile(Pattern.quote(mSearchWord), Pattern.CASE_INSENSITIVE);
            Matcher m1 = p1.matcher(strValue); // 获取 matcher 对象
            
            // 查询关键词长度
            int keyLeng = mSearchWord.length();
            SpannableStringBuilder style = new SpannableStringBuilder(strValue);
            while(m1.find()){
            	int highLiteStartIdx = m1.start();
            	//设置变色字符集合
            	style.setSpan(
        				new ForegroundColorSpan(Color.rgb(80,160,255)),   
        				highLiteStartIdx, highLiteStartIdx + keyLeng,   
        				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	
            	//添加选区
            	int textStartPosition = strStartIdx + highLiteStartIdx;
            	for(int j = 0; j < keyLeng; j++) {
            		int startPosition = textStartPosition + j+1;
            		list.add(startPosition);
            	}
            }
            
            //添加字符串
            item.setItem(style);
            item.setSelectIndexArray(list);
            
            result.add(item);
        }
        totalItemCount = i;
        
        return result;
	}
	
	/**
	 * 获取关键词的坐标
	 * @return
	 */
	private ArrayList<Integer> getKeywordSite(String mSearchWord ,String compare)
	{
		// Counts keyword hits alone, so its ordinals can differ from the snippet ordinals in
		// getSearchResult, where close hits share one snippet; the same range filter is applied to
		// these ordinals.
		Pattern p = Pattern.compile(Pattern.quote(mSearchWord), Pattern.CASE_INSENSITIVE);
	 	Matcher m = p.matcher(compare); // 获取 matcher 对象
	 	ArrayList<Integer> sites= new ArrayList<Integer>();
	 	int i = 0;

	 	
	 	
	 	while (m.find()) {
	 		i++;
	 		if(needItemCount != 0 && (i < startIndex || i > needItemCount)) {
        		continue;
        	}
	 		int key = m.start();
	 		for(int j = 0; j < mSearchWord.length(); j++) {
	 			sites.add(key + j + 1);	
	 		}
	 	}	
	    
	 	return sites;
	}

	@Override
	protected void onPostExecute(Text text) 
	{
		// decrease active task number
        mActiveTaskNumber--;
        
        // notify observer that the task ended
        if (mSearchTaskObserver != null)
        {
        	// resultNeedCount is what the range asked for minus what was returned, so
        	// needItemCount 10 with 7 items gives 3. The page counts as finished when the last
        	// kept ordinal equals the total: 10 of 12 is not finished, while 0 of 0 is.
        	int resultIndex = endIndex;
        	int resultNeedCount = needItemCount - text.getSearchResults().size();
        	boolean isOnePageEnd = endIndex == totalItemCount ? true : false;
        	mSearchTaskObserver.oneSearchTaskEnd(text ,mSearchWord ,resultIndex, resultNeedCount, isOnePageEnd);
        }
        
        // Cleared only after the observer has run, so as the last task it still counts as busy in
        // SearchListManager until its result has been broadcast.
        isTask = false;
	}
	
	public boolean isTask() {
		return isTask;
	}

	public interface SearchTaskObserver
	{
		public void oneSearchTaskEnd(Text text ,String searchWord, int resultIndex, int resultNeedCount, boolean resultOnePageEnd);
	}
}
