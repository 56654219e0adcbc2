/*
 * Records paging data for one chapter: its index, a maximum page number, and three growing string
 * lists for chapter titles, section titles and per-page index strings. The list setters append
 * instead of replacing, and the getters return the live lists, so callers see every added entry
 * and can change the stored contents directly.
 */
package com.zalratec.bookreadtxt.bookslidview;

import java.util.ArrayList;
import java.util.List;

public class PagingClass {

	/**章节序号（从0开始）*/
	private int mChapterIndex = -1;
	/**所在的章节最大页码*/
	private int mMaxPage = 0;
	/**标题*/
	private List<String> mStrChaptertitle = new ArrayList<String>();
	
	/**目录对应*/
	private List<String> mStrSectiontitle = new ArrayList<String>();
	
	private List<String> Pagings = new ArrayList<String>();

	protected int GetChapterIndex()
	{
		return this.mChapterIndex;
	}
	
	protected void SetChapterIndex(int ChapterIndex)
	{
		this.mChapterIndex = ChapterIndex;
	}
	
	protected int GetMaxPage()
	{
		return this.mMaxPage;
	}
	
	protected void SetMaxPage(int maxPage)
	{
		this.mMaxPage = maxPage;
	}
	
	protected List<String> GetStrChaptertitle()
	{
		return mStrChaptertitle;
	}
	
	protected void setStrChaptertitle(String StrChaptertitle)
	{
		mStrChaptertitle.add(StrChaptertitle);
	}
	
	protected List<String> GetStrSectiontitle()
	{
		return mStrSectiontitle;
	}
	
	protected void SetStrSectiontitle(String StrSectiontitle)
	{
		mStrSectiontitle.add(StrSectiontitle);
	}
	protected void SetPagingsIndex(String strPaging) {

		Pagings.add(strPaging);
		return;
	}
	protected String GetPagingIndex(int Pagingindex) {

		// Throws IndexOutOfBoundsException unless Pagingindex lies in 0 to size minus one of the
		// entries added through SetPagingsIndex.
		return Pagings.get(Pagingindex);
	}

	protected List<String> GetListPagingIndex() {

		return Pagings;
	}
	
	
}
