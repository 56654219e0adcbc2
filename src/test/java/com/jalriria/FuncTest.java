/*
 * Exercises three Func helpers under Robolectric with the application context: folder setup by
 * initOpenFilerc, seconds-to-text formatting by sectoformat, and saving a bitmap by
 * SavePicToLocal. setUp marks external storage as mounted before it builds a fresh Func for each
 * test.
 */
package com.jalriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FuncTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Func func;

	@Before
	public void setUp() {
		// A device normally has its storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		func = new Func(app);
	}

	@Test
	public void initOpenFilercMakesFoldersEmptiesTmpAndUnpacksRc() throws Exception {
		// The first call makes the folder tree under external storage, returns its root under key
		// "0" and unpacks RC/rc.txt into it.
		Map<String, String> first = func.initOpenFilerc();
		File root = new File(first.get("0"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ycanPDFReader"), root);
		assertTrue(new File(root, "RC/rc.txt").isFile());
		// A file dropped into tmp/ between the two calls must be gone after the second call, so
		// each call empties tmp.
		File stale = new File(root, "tmp/stale.pdf");
		assertTrue(stale.createNewFile());

		// On the second call the same root also comes back under key "1".
		Map<String, String> second = func.initOpenFilerc();
		assertEquals(root.getPath(), second.get("1"));
		assertFalse(stale.exists());
	}

	@Test
	public void sectoformatGivesHoursMinutesSeconds() {
		// 3661 seconds is 1 hour (3600), 1 minute (60) and 1 second, each number followed by its
		// localized unit with no separator.
		assertEquals("1" + app.getString(com.zalratec.ycanbookreader.R.string.hour) + "1"
				+ app.getString(com.zalratec.ycanbookreader.R.string.minute) + "1"
				+ app.getString(com.zalratec.ycanbookreader.R.string.second), func.sectoformat(3661));
	}

	@Test
	public void savePicToLocalWritesAReadablePng() {
		// A 4 by 3 green bitmap with one red pixel at (1, 2) shows that the saved file decodes to
		// the same size and keeps each pixel in place; PNG is lossless, so exact colours can be
		// compared.
		Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff00ff00);
		bmp.setPixel(1, 2, 0xffff0000);
		String path = func.SavePicToLocal(bmp, "png");
		assertTrue(path.endsWith(".png"));
		Bitmap read = BitmapFactory.decodeFile(path);
		assertEquals(4, read.getWidth());
		assertEquals(0xffff0000, read.getPixel(1, 2));
		assertEquals(0xff00ff00, read.getPixel(0, 0));
	}
}
