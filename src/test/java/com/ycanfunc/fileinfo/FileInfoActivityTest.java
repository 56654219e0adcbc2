/*
 * Drives the catalog screen FileInfoActivity under Robolectric with a three-chapter outline and
 * checks the result it hands back. Picking a chapter finishes the screen with that chapter's page
 * in "gopage", and Back finishes it with -1.
 */
package com.ycanfunc.fileinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.ycanbookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileInfoActivityTest {

	/** Opens the catalog with the extras BookReadViewShow's catalog menu passes. */
	private FileInfoActivity start() {
		// Chapter i is titled 第(i+1)章 and points at page i * 100 + 7, so the pages are 7, 107 and
		// 207 and the second entry leads to 107.
		List<Map<String, Object>> outline = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 3; i++) {
			Map<String, Object> chapter = new HashMap<String, Object>();
			chapter.put("title", "第" + (i + 1) + "章");
			chapter.put("pagenum", i * 100 + 7);
			outline.add(chapter);
		}
		Bundle bundle = new Bundle();
		// The outline goes into the bundle as a Serializable list under "outlineitem"; ArrayList
		// and HashMap both implement Serializable.
		bundle.putSerializable("outlineitem", (Serializable) outline);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileInfoActivity.class).putExtras(bundle)
				.putExtra("bookcurpage", "0").putExtra("bookid", "b").putExtra("bookname", "n")
				.putExtra("filetype", 1).putExtra("orientation", "1");
		return Robolectric.buildActivity(FileInfoActivity.class, intent).setup().get();
	}

	@Test
	public void pickingAChapterReturnsItsPage() {
		FileInfoActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.lv_fileinfooutline);
		// populateItems builds the list rows so getChildAt can return them without a real layout
		// pass.
		shadowOf(list).populateItems();
		assertEquals("第2章", ((TextView) list.getChildAt(1)).getText().toString());
		shadowOf(list).performItemClick(1);
		assertTrue(activity.isFinishing());
		// Row 1 is the second chapter, so its page 107 comes back as an int extra.
		assertEquals(107, shadowOf(activity).getResultIntent().getExtras().getInt("gopage"));
	}

	@Test
	public void backReturnsMinusOne() {
		FileInfoActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// With no chapter picked, Back returns -1 in "gopage".
		assertEquals(-1, shadowOf(activity).getResultIntent().getExtras().getInt("gopage"));
	}
}
