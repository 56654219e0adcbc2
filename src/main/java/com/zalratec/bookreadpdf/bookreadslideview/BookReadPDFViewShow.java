package com.zalratec.bookreadpdf.bookreadslideview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ycan.PDFFileLib;
import com.zalratec.ycanbookreader.R;

/**
 * Starts the PDF viewer on the file named by the extra "path"; notes and bookmarks are kept under
 * the extra "bookId".
 */
public class BookReadPDFViewShow extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String bookId = intent.getStringExtra("bookId");
		PDFFileLib core = new PDFFileLib();
		long handle = core.OpenFile(intent.getStringExtra("path"));
		if (handle == 0) {
			Toast.makeText(this, getResources().getString(R.string.fileopenfailed), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		YcanPDFReaderView readerView = new YcanPDFReaderView(this, bookId);
		readerView.setAdapter(new YcanPDFPageAdapter(this, core, handle, bookId));
		setContentView(readerView);
	}
}
