/*
 * Reads and edits the XML of one stored note: a Comments root holding one Comment element, whose
 * attributes describe the note and whose CDATA text holds its point markup, sometimes followed by
 * a Notes part. ParseNoteXmlData must run first, because it sets the document and the Comment that
 * every getter and setter then works on. getxml turns the edited root back into text.
 * EditBookNotes drives the other methods: it reparses each stored row in turn, edits the one whose
 * NoteID matches, and writes it back through BookNoteDao.
 */
package com.ycanfunc.booknote;

import android.content.Context;

import com.ycanfunc.database.dao.BookNoteDao;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.List;
import java.util.Map;

/**
 * 一条笔记的xml：<Comments><Comment 属性...><![CDATA[点集<Notes>笔记文本</Notes>]]></Comment></Comments>
 */
public class ParseNoteXml {
	
	private Context mContext = null;
	private Document mDocument = null;
	private Element mComment = null;
	
	public ParseNoteXml(Context context) {
		mContext = context;
	}
	
	/**
	 * On malformed XML both fields are set back to null, so the getters return "" and the setters
	 * do nothing, instead of working on the note parsed before.
	 */
	public void ParseNoteXmlData(String xml) {
		try {
			mDocument = DocumentHelper.parseText(xml);
			mComment = mDocument.getRootElement().element("Comment");
		} catch (DocumentException e) {
			e.printStackTrace();
			mDocument = null;
			mComment = null;
		}
	}
	
	/**
	 * 属性值，没有该属性时返回""
	 */
	public String GetAttributeValue(String name) {
		if (mComment == null) {
			return "";
		}
		return mComment.attributeValue(name, "");
	}
	
	/**
	 * Comment的文本：点集，有笔记时其后为<Notes>笔记文本</Notes>
	 */
	public String GetXmlData() {
		if (mComment == null) {
			return "";
		}
		// The CDATA content comes back as plain text, so a Notes part shows up as literal
		// "<Notes>" markup inside the returned string.
		return mComment.getText();
	}
	
	public void ClearxmlData() {
		if (mComment != null) {
			mComment.clearContent();
		}
	}
	
	public void SetXmlData(String data) {
		if (mComment == null) {
			return;
		}
		mComment.addCDATA(data);
	}
	
	public String getxml() {
		if (mDocument == null) {
			return "";
		}
		return mDocument.getRootElement().asXML();
	}
	
	/**
	 * 修改一条笔记并存库。editType 0：笔记文本改为strValue；1：颜色改为strValue。
	 * fileType 1(TXT)在整本书的笔记中找，0(PDF)在该页笔记中找。
	 */
	public void EditBookNotes(String bookId, String noteId, String bookDaoId, String pageNum, String strValue,
			int editType, int fileType) {
		BookNoteDao dao = new BookNoteDao(mContext);
		List<Map<String, Object>> list = null;
		if (fileType == 0) {
			list = dao.findPageNumList(bookId, pageNum);
		} else {
			list = dao.findist(bookId);
		}
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> row = list.get(i);
			ParseNoteXmlData(row.get("context").toString());
			if (!noteId.equalsIgnoreCase(GetAttributeValue("NoteID"))) {
				continue;
			}
			
			if (editType == 0) {
				String strData = GetXmlData();
				// Keeps the point text before any old Notes part and appends the new one. For
				// example, "<Point>..</Point><Notes>old</Notes>" becomes
				// "<Point>..</Point><Notes>new</Notes>". A note without a Notes part just gains
				// one.
				int NotesPos = strData.indexOf("<Notes>");
				if (NotesPos != -1) {
					strData = strData.substring(0, NotesPos);
				}
				ClearxmlData();
				SetXmlData(strData + "<Notes>" + strValue + "</Notes>");
			} else if (editType == 1) {
				mComment.addAttribute("Color", strValue);
			}
			dao.updata(row.get("id").toString(), getxml());
			// Only the first row with a matching NoteID is saved; later rows are not examined.
			break;
		}
	}
}
