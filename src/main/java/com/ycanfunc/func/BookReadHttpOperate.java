package com.ycanfunc.func;

import java.util.Map;

/**
 * 阅读器与服务器的交互，由启动阅读器的应用实现，经BookReadViewShow.SetLibHttpOperate传入
 */
public interface BookReadHttpOperate {
	
	//分享笔记图片
	void ShareNote(String strPicPath);
	
	//同步阅读信息：bookId, readTime, currentPage, totalPage, lastReadTime
	void SynchronizeReadInfo(Map<String, Object> params);
}
