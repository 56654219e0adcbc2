/*
 * Opens a PDF with the native PDFFileLib and shows it in a YcanPDFReaderView, whose page adapter
 * uses the same file handle and book id. The reader view is subclassed in place to store notes. A
 * finished drawing becomes a new Comment XML row in booknote. An edited text stamp has its PutText
 * attribute rewritten in the matching row of the current page.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import com.ycan.PDFFileLib;
import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.ycanbookreader.R;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookNoteDao;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.HashMap;
import java.util.Map;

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
		// A zero handle means the file could not be opened, so the Activity ends and returns
		// before any view is built.
		if (handle == 0) {
			Toast.makeText(this, getResources().getString(R.string.fileopenfailed), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		YcanPDFReaderView readerView = new YcanPDFReaderView(this, bookId) {
			/** Stores what was drawn as a note of the displayed page. */
			@Override
			protected void onSaveDraw(int ldrawmode, PointF[][] mlines, String strPicPath, String strPutText) {
				YcanPDFView pageView = (YcanPDFView) getDisplayedView();
				BookNoteDao mBookNoteDao = new BookNoteDao(getContext());
				BookNoteSet mBookNoteSet = new BookNoteSet(getContext());
				ParseNoteXml m_ParseNoteXml = new ParseNoteXml(getContext());
				// The new NoteID is one above the book's highest.
				int maxNoteID = 0;
				// The whole book is scanned, not only this page, so NoteIDs stay unique across the
				// book. For example, notes 3 and 7 give 8, and a book without notes gives 1.
				for (Map<String, Object> note : mBookNoteDao.findist(bookId)) {
					m_ParseNoteXml.ParseNoteXmlData(note.get("context").toString());
					maxNoteID = Math.max(maxNoteID, Integer.parseInt(m_ParseNoteXml.GetAttributeValue("NoteID")));
				}
				String strNoteid = String.valueOf(maxNoteID + 1);
				String strPageNum = String.valueOf(pageView.getPage());

				Document document = DocumentHelper.createDocument();
				Element elemComment = document.addElement("Comments").addElement("Comment");
				elemComment.addAttribute("PageNum", strPageNum);
				elemComment.addAttribute("Type", String.valueOf(ldrawmode));
				elemComment.addAttribute("Color", mBookNoteSet.getBookNotePaintCol());
				elemComment.addAttribute("LineWidth", String.valueOf(mBookNoteSet.getBookNotePaintW(ldrawmode)));
				// The zoom at drawing time is kept so that a stored line width can be rescaled
				// later, as PageView.puttextedit does with LineWidth times the current zoom
				// divided by Zoom.
				elemComment.addAttribute("Zoom", String.valueOf(pageView.GetZoom()));
				elemComment.addAttribute("NoteID", strNoteid);
				elemComment.addAttribute("PicPath", strPicPath);
				elemComment.addAttribute("PutText", strPutText);
				// The points in page units; each pencil stroke ends with a -1,-1 point.
				String strPt = "";
				for (PointF[] line : mlines) {
					for (PointF pt : line)
						strPt += "<Point><X>" + pt.x + "</X><Y>" + pt.y + "</Y></Point>";
					if (ldrawmode == BookNoteType.Comment_Pencil)
						strPt += "<Point><X>-1</X><Y>-1</Y></Point>";
				}
				// The point markup goes in as CDATA so it stays plain text, which
				// ParseNoteXml.GetXmlData and PageView.notePoints read back.
				elemComment.addCDATA(strPt);

				Map<String, Object> mapnote = new HashMap<String, Object>();
				mapnote.put("context", document.getRootElement().asXML());
				mapnote.put("bookId", bookId);
				mapnote.put("pageNum", strPageNum);
				mapnote.put("serverId", "-1");
				// annotationIndex repeats the NoteID.
				mapnote.put("annotationIndex", strNoteid);
				mBookNoteDao.add(mapnote);
			}

			/** Saves the edited text into the stamp note being edited. */
			@Override
			protected void puttexteditdataupda(String strputtext) {
				PageView pageView = (PageView) getDisplayedView();
				BookNoteDao mBookNoteDao = new BookNoteDao(getContext());
				// Only notes of the displayed page are searched, and every row whose NoteID equals
				// the edited stamp's id is updated.
				for (Map<String, Object> note : mBookNoteDao.findPageNumList(bookId, String.valueOf(pageView.getPage()))) {
					try {
						Document document = DocumentHelper.parseText(note.get("context").toString());
						Element elemComment = document.getRootElement().element("Comment");
						if (String.valueOf(pageView.getEditNoteId()).equals(elemComment.attributeValue("NoteID"))) {
							elemComment.addAttribute("PutText", strputtext);
							mBookNoteDao.updata(note.get("id").toString(), document.getRootElement().asXML());
						}
					} catch (DocumentException e) {
						e.printStackTrace();
					}
				}
			}
		};
		readerView.setAdapter(new YcanPDFPageAdapter(this, core, handle, bookId));
		setContentView(readerView);
	}
}
