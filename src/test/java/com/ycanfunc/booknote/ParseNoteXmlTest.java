package com.ycanfunc.booknote;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ycanfunc.database.dao.BookNoteDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParseNoteXmlTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final BookNoteDao dao = new BookNoteDao(context);
	private static final String POINTS = "<Point><X>1.5</X><Y>2.5</Y></Point><Point><X>3.5</X><Y>4.5</Y></Point>";

	private String add(String pageNum, String notes) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("context", "<Comments><Comment PageNum=\"-1\" Type=\"9\" Color=\"130,255,0,0\" SelTextPos=\"3,9\""
				+ " NoteID=\"7\" SelText=\"a&amp;b\"><![CDATA[" + POINTS + notes + "]]></Comment></Comments>");
		m.put("bookId", "b");
		m.put("pageNum", pageNum);
		m.put("serverId", "-1");
		m.put("annotationIndex", "7");
		dao.add(m);
		return dao.findist("b").get(dao.findist("b").size() - 1).get("id").toString();
	}

	private ParseNoteXml read(int index) {
		ParseNoteXml xml = new ParseNoteXml(context);
		xml.ParseNoteXmlData(dao.findist("b").get(index).get("context").toString());
		return xml;
	}

	@Test
	public void editBookNotesKeepsOtherAttributesAndPoints() {
		String id = add("-1", "<Notes>old</Notes>");
		ParseNoteXml xml = new ParseNoteXml(context);
		xml.EditBookNotes("b", "7", id, "", "130,34,139,34", 1, 1);
		xml.EditBookNotes("b", "7", id, "", "x]]>y<z", 0, 1);

		ParseNoteXml saved = read(0);
		assertEquals(POINTS + "<Notes>x]]>y<z</Notes>", saved.GetXmlData());
		assertEquals("130,34,139,34", saved.GetAttributeValue("Color"));
		assertEquals("3,9", saved.GetAttributeValue("SelTextPos"));
		assertEquals("a&b", saved.GetAttributeValue("SelText"));
		assertEquals("9", saved.GetAttributeValue("Type"));
		assertEquals("", saved.GetAttributeValue("PicPath"));
	}

	@Test
	public void pdfNotesAreEditedOnlyOnTheirPage() {
		add("2", "");
		String id = add("3", "");
		new ParseNoteXml(context).EditBookNotes("b", "7", id, "3", "n", 0, 0);
		assertEquals(POINTS, read(0).GetXmlData());
		assertEquals(POINTS + "<Notes>n</Notes>", read(1).GetXmlData());
	}

	@Test
	public void movedPointsSaveThroughClearAndSet() {
		String id = add("3", "<Notes>keep</Notes>");
		ParseNoteXml xml = read(0);
		xml.ClearxmlData();
		xml.SetXmlData("<Point><X>9.0</X><Y>8.0</Y></Point><Notes>keep</Notes>");
		dao.updata(id, xml.getxml());
		assertEquals("<Point><X>9.0</X><Y>8.0</Y></Point><Notes>keep</Notes>", read(0).GetXmlData());
		assertEquals("3,9", read(0).GetAttributeValue("SelTextPos"));
	}
}
