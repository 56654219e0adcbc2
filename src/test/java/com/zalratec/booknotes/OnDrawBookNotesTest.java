/*
 * Draws two TXT notes with OnDrawBookNotes onto a white bitmap and samples pixels to see where the
 * marks land. A type-9 red note with text fills its characters and gets a tip icon after them; a
 * type-10 blue note marks only the bottom edge of its characters.
 */
package com.zalratec.booknotes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnDrawBookNotesTest {

	/**
	 * Builds a stored note whose SelTextPos gives the first and last character positions in the
	 * book.
	 */
	private static String note(String type, String color, String pos, String notes) {
		return "<Comments><Comment PageNum=\"-1\" Type=\"" + type + "\" Color=\"" + color + "\" LineWidth=\"5.0\""
				+ " LineStyle=\"0\" SelTextPos=\"" + pos + "\" NoteID=\"1\"><![CDATA[<Point><X>0.0</X><Y>0.0</Y></Point>"
				+ "<Point><X>1.0</X><Y>1.0</Y></Point>" + notes + "]]></Comment></Comments>";
	}

	@Test
	public void showTxtBookNoteDrawsHighlightAndUnderlineOverTheirCharacters() {
		Context context = RuntimeEnvironment.getApplication();
		// One line of ten characters, 20 px wide each, from x 10, between y 20 and 50; the page starts at 100.
		List<TextViewContent> text = new ArrayList<TextViewContent>();
		for (int i = 0; i < 10; i++) {
			TextViewContent c = new TextViewContent();
			c.SetStrText("字");
			c.SetRect(new Rect(10 + i * 20, 20, 30 + i * 20, 50));
			text.add(c);
		}
		Bitmap page = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(page);
		// As ScanViewAdapter creates and calls it.
		OnDrawBookNotes draw = new OnDrawBookNotes(context, null, 0L);
		// With the page starting at 100, SelTextPos 102,104 covers characters 2 to 4, which span x
		// 50 to 110.
		draw.ShowTXTBookNote(canvas, note("9", "255,255,0,0", "102,104", "<Notes>t</Notes>"), 1, text, 100, 110);
		draw.ShowTXTBookNote(canvas, note("10", "255,0,0,255", "106,108", ""), 1, text, 100, 110);

		// Inside the highlight is red; x 30 lies in unselected character 1 and stays white; x 111,
		// just past character 4's right edge, shows the tip icon's second column at mid-height, so
		// the icon sits right after the note, centred on the line.
		assertEquals(Color.RED, page.getPixel(52, 35));
		assertEquals(Color.RED, page.getPixel(100, 22));
		assertEquals(Color.WHITE, page.getPixel(30, 35));
		Bitmap tip = BitmapFactory.decodeResource(context.getResources(), R.mipmap.notetip);
		assertEquals(tip.getPixel(1, tip.getHeight() / 2), page.getPixel(111, 35));

		// 106,108 covers characters 6 to 8, x 130 to 190: blue shows on the bottom edge at y 50
		// but not inside at y 35, and not at x 215, past the note.
		assertEquals(Color.BLUE, page.getPixel(140, 50));
		assertEquals(Color.BLUE, page.getPixel(185, 50));
		assertEquals(Color.WHITE, page.getPixel(160, 35));
		assertEquals(Color.WHITE, page.getPixel(215, 50));
	}
}
