/*
 * Defines the operations a reader view calls on each page view. These cover page setup and scale,
 * text selection by character index and direction, conversion between client and page coordinates,
 * note lookup, drawing and moving, and high-quality patch and search-box updates. The contract
 * also covers the text-entry editor, screen mode and magnifier visibility, and release of tasks
 * and bitmaps.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;
import java.util.Vector;

public interface YcanPDFView {
	void setPage(int page, PointF size);

	void setScale(float scale);

	int getPage();

	void blank(int page);

	Hit passClickEvent(float x, float y);

	int selectText(float x0, float y0);

	void deselectText();

	void refreshLeftIndex(int index, float x, float y);

	int getLeftIndex();

	void refreshRightIndex(int index, float x, float y);

	int getRightIndex();

	RectF getTextIndexRect(int index);

	void SetSelectdirection(int dir);

	int getcharposfromptarr(float x, float y);

	String GetCommentByPoint(float x, float y, String strBookId);

	long getChecknoteId();

	void setChecknoteId(long id);

	float GetZoom();

	int GetSelectPicPos(float x, float y);

	/**
	 * Both conversions return the converted point as a Vector of floats rather than a PointF.
	 */
	Vector<Float> ClientToPage(float x, float y);

	Vector<Float> PageToClient(float x, float y);

	int getSelTextDir();

	void refreshsearchview();

	void update();

	void startMoveDraw(float x, float y);

	void continueMoveDraw(float x, float y);

	void cancelMoveDraw(YcanPDFReaderView view);

	void startDraw(float x, float y);

	void continueDraw(float x, float y);

	void cancelDraw();

	void updateHq(boolean excludeFormWidgets);

	void removeHq();

	void setSearchBoxes(List<Rect> searchBoxes);

	boolean copySelection();

	void setLinkHighlighting(boolean f);

	void deselectAnnotation();

	void deleteSelectedAnnotation();

	void setChangeReporter(Runnable reporter);

	String getputTextContent();

	PointF[][] saveDraw();

	void putTextEditShow(float x, float y, YcanPDFReaderView view);

	void puttextedit(String strBookId, String strNoteId, YcanPDFReaderView view);

	void setdrawMode(int mode);

	int getViewLeft();

	int getViewTop();

	void setCsreenMode(long lmode);

	/**
	 * YcanPDFPageView's version cancels its pending background tasks before the base class
	 * release.
	 */
	void releaseResources();

	void releaseBitmaps();

	void SetBigGlassViewVisble(boolean bVisible);

	void SetOpenInitScale(boolean binitscale);
}
