import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.zalratec.bookreadpdf.bookreadslideview.BookReadPDFViewShow;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Starts a reader screen under Robolectric on a book the user names and writes a screenshot of
 * its window to target/. Not part of the normal test run (its name matches no test pattern):
 *   mvn -q test -Dtest=Launch#txt -Dbook=/path/book.txt   (a GBK text file)
 *   mvn -q test -Dtest=Launch#pdf -Dbook=/path/book.pdf
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * Run by hand only; it needs -Dbook and writes into target/.
	 */
	@Test
	public void txt() throws Exception {
		// The host has no media decoder: the beep's description is given here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		// Nor a battery: the sticky battery broadcast the page footer reads is sent here.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		// -Dpage defaults to "-1"; the empty extras are the ones the reader reads but this run
		// does not need.
		Intent intent = new Intent()
				.putExtra("path", book()).putExtra("pageNum", System.getProperty("page", "-1"))
				.putExtra("bookId", "1").putExtra("bookName", new File(book()).getName())
				.putExtra("key", "").putExtra("username", "").putExtra("author", "")
				.putExtra("coverpath", "").putExtra("portraitpath", "");
		// setup() runs create, start and resume, so the first layout has happened.
		Activity activity = Robolectric.buildActivity(BookReadViewShow.class, intent).setup().get();
		// The chapter thread's result enables the chapter seekbar: wait (up to a minute) for it.
		Field field = activity.getClass().getDeclaredField("seekbar");
		field.setAccessible(true);
		View seekbar = (View) field.get(activity);
		// The loop ends when the seekbar is enabled or a minute has passed, whichever comes first.
		for (long end = System.currentTimeMillis() + 60000; !seekbar.isEnabled() && System.currentTimeMillis() < end; ) {
			settle(50);
		}
		// This gives what the seekbar's enabling posted time to draw.
		settle(200);
		screenshot(activity, "txt.png");
	}

	@Test
	public void pdf() throws Exception {
		Intent intent = new Intent().putExtra("path", book()).putExtra("bookId", "1");
		Activity activity = Robolectric.buildActivity(BookReadPDFViewShow.class, intent).setup().get();
		// The PDF screen gives no ready signal, so it gets a fixed three seconds.
		settle(3000);
		screenshot(activity, "pdf.png");
	}

	private static String book() {
		// Without -Dbook this throws NullPointerException.
		return new File(System.getProperty("book")).getAbsolutePath();
	}

	/** Lets background work (threads, AsyncTasks) finish and the main looper run what they post. */
	private static void settle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			// Idling in 50 ms steps lets main-looper posts from background threads run while they
			// are still arriving.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// target/ must already exist, as it does under Maven.
		File out = new File("target", name);
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}
}
