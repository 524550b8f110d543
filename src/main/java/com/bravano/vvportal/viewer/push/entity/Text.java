/*
 * Serializable per-page container that bundles a page number, a list of search results, an integer
 * list of search sites, a map from integer keys to rectangles, and the page's bounding rectangle.
 * Each collection and the page rectangle start as empty objects, so the getters return non-null
 * until a setter passes null.
 */
package com.bravano.vvportal.viewer.push.entity;

import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Text implements Serializable{
	private int pageNo;
	private ArrayList<SearchListItem> searchResults = new ArrayList<SearchListItem>();
	private ArrayList<Integer> searchSites = new ArrayList<Integer>();
	/**
	 * Keys are what Find.drawFindCoordinate matches against its selection list. Values are in page
	 * units and are scaled by bitmap width over pageRect width when drawn.
	 */
	private HashMap<Integer, RectF> textRects = new HashMap<Integer, RectF>();
	private RectF pageRect = new RectF();
	
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageNo() {
		return this.pageNo;
	}
	public HashMap<Integer, RectF> getTextRects() {
		return textRects;
	}
	public void setTextRects(HashMap<Integer, RectF> textRects) {
		this.textRects = textRects;
	}
	public RectF getPageRect() {
		return pageRect;
	}
	public void setPageRect(RectF pageRect) {
		this.pageRect = pageRect;
	}
	
	public ArrayList<SearchListItem> getSearchResults() {
		return searchResults;
	}
	public void setSearchResults(ArrayList<SearchListItem> searchResults) {
		this.searchResults = searchResults;
	}
	public ArrayList<Integer> getSearchSites() {
		return searchSites;
	}
	public void setSearchSites(ArrayList<Integer> searchSites) {
		this.searchSites = searchSites;
	}
}
