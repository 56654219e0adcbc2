/*
 * Feeds one YcanPDFPageView per PDF page to an adapter view, with the count taken from the
 * library's page total. Positions are zero-based while pages are 1-based. Each page size is cached
 * once known. An uncached page is shown blank while its original width and height are read on an
 * AsyncTask, then applied to the view. Newly created views all share one ARGB_8888 bitmap sized to
 * the parent.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ycan.PDFFileLib;

public class YcanPDFPageAdapter extends BaseAdapter {

	private final Context mContext;

	private final PDFFileLib mCore;

	private Bitmap mSharedHqBm;

	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	
	private final long mhPDF;
	
	private String mstrBookId;

	public YcanPDFPageAdapter(Context c, PDFFileLib core,long hPDF,String strBookId) {
		mContext = c;
		mCore = core;
		mhPDF = hPDF;
		mstrBookId = strBookId;
	}

	public int getCount() {
		return (int) mCore.getMaxPage(mhPDF);
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final int pageNum = position + 1;

		final YcanPDFPageView pageView;
		if (convertView == null) {

			// The shared bitmap is rebuilt only when the parent's size has changed. Views created
			// earlier keep the bitmap they were given.
			if (mSharedHqBm == null
					|| mSharedHqBm.getWidth() != parent.getWidth()
					|| mSharedHqBm.getHeight() != parent.getHeight())
				mSharedHqBm = Bitmap.createBitmap(parent.getWidth(),
						parent.getHeight(), Bitmap.Config.ARGB_8888);

			pageView = new YcanPDFPageView(mContext, mhPDF, mCore,
					new Point(parent.getWidth(), parent.getHeight()),
					mSharedHqBm,mstrBookId);
		} else {
			pageView = (YcanPDFPageView) convertView;
		}

		PointF ps = mPageSizes.get(pageNum);
		if (ps != null) {
			pageView.setPage(pageNum, ps);
		} else {
			pageView.blank(pageNum);
			AsyncTask<Void, Void, PointF> sizingTask = new AsyncTask<Void, Void, PointF>() {
				@Override
				protected PointF doInBackground(Void... arg0) {
					long width = mCore.getOriPageWidth(mhPDF, pageNum);
					long height = mCore.getOriPageHeight(mhPDF, pageNum);

					return new PointF(width, height);
				}

				@Override
				protected void onPostExecute(PointF result) {
					super.onPostExecute(result);
					mPageSizes.put(pageNum, result);
					// A recycled view may show a different page by the time the task finishes.
					// This check keeps a late size from being applied to the wrong page, while the
					// cache entry is stored regardless.
					if (pageView.getPage() == pageNum)
						pageView.setPage(pageNum, result);
				}
			};

			sizingTask.execute((Void) null);
		}
		return pageView;
	}
}
