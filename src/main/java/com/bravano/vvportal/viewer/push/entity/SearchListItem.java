/*
 * Serializable holder for one search hit: a page number, a styled text item and a list of integer
 * indices marked as selected. Every field starts unset and is filled through its setter.
 */
package com.bravano.vvportal.viewer.push.entity;

import android.text.SpannableStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchListItem implements Serializable{
	private int pageNo;
	private SpannableStringBuilder item;
	// 选中字符index
	private ArrayList<Integer> selectIndexArray;
	
	public SearchListItem() {
	}
	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public SpannableStringBuilder getItem() {
		return item;
	}
	public void setItem(SpannableStringBuilder item) {
		this.item = item;
	}
	public ArrayList<Integer> getSelectIndexArray() {
		return selectIndexArray;
	}
	public void setSelectIndexArray(ArrayList<Integer> selectIndexArray) {
		this.selectIndexArray = selectIndexArray;
	}
}
