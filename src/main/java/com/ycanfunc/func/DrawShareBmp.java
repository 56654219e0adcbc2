/*
 * Draws a note card for sharing on a white bitmap and writes it as a PNG in the library's root
 * folder. The user's portrait and name sit at the top. Below them come the note text, with stored
 * emoji codes turned back into characters, and then the selected excerpt beside a grey bar. The
 * book cover with its title and author comes last. All sizes scale from the screen width, and the
 * bitmap grows taller than the screen when the text needs the room.
 */
package com.ycanfunc.func;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 笔记分享图：头像和用户名、笔记、原文摘要、封面和书名作者，保存为png
 */
public class DrawShareBmp {
	
	private Context mContext = null;
	private YCanFunc mycanfunc = null;
	
	public DrawShareBmp(Context context) {
		mContext = context;
		mycanfunc = new YCanFunc(context);
	}
	
	/**
	 * 返回分享图的路径，失败时返回""
	 */
	public String CreateShareBmp(int screenW, int screenH, String strUserName, String strNotes, String strSelText,
			String strCoverPath, String strBookName, String strAuthor, String strPortraitPath, boolean bBookMark,
			int nDefaultCover, int nBookMark, int nDefaultPortrait) {
		try {
			// Every size follows from screenW. For 720 px this gives margin 36, text width 648,
			// font 30, portrait 90, and a cover of 144 by 192.
			int margin = screenW / 20;
			int textW = screenW - margin * 2;
			float fontSize = screenW / 24f;
			int portraitW = screenW / 8;
			int coverW = screenW / 5;
			int coverH = coverW * 4 / 3;
			
			TextPaint paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paintText.setTextSize(fontSize);
			paintText.setColor(0xff333333);
			TextPaint paintSel = new TextPaint(paintText);
			paintSel.setColor(0xff888888);
			
			StaticLayout layoutNotes = makeLayout(mycanfunc.getEmoji(strNotes == null ? "" : strNotes), paintText, textW);
			StaticLayout layoutSel = makeLayout(strSelText == null ? "" : strSelText, paintSel, textW - margin);
			
			// The blocks stack vertically. In the 720 px example the note starts at 162, and each
			// later top adds the height of the text above it plus margins.
			int notesTop = margin * 2 + portraitW;
			int selTop = notesTop + layoutNotes.getHeight() + margin;
			int coverTop = selTop + layoutSel.getHeight() + margin * 2;
			// The image is never shorter than the screen, and it grows when long texts push the
			// cover below the screen height.
			int height = Math.max(coverTop + coverH + margin, screenH);
			
			Bitmap bmp = Bitmap.createBitmap(screenW, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(0xffffffff);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			
			//头像、用户名
			drawPic(canvas, strPortraitPath, nDefaultPortrait, new RectF(margin, margin, margin + portraitW, margin + portraitW), paint);
			// The baseline sits half a font size below the middle of the portrait, so the name
			// lines up with the portrait vertically.
			canvas.drawText(strUserName == null ? "" : strUserName, margin * 2 + portraitW,
					margin + portraitW / 2 + fontSize / 2, paintText);
			//书签
			if (bBookMark) {
				Bitmap mark = BitmapFactory.decodeResource(mContext.getResources(), nBookMark);
				canvas.drawBitmap(mark, screenW - margin - mark.getWidth(), 0, paint);
			}
			
			//笔记
			canvas.save();
			canvas.translate(margin, notesTop);
			layoutNotes.draw(canvas);
			canvas.restore();
			
			//原文摘要，左侧竖线
			Paint paintBar = new Paint();
			paintBar.setColor(0xffcccccc);
			canvas.drawRect(margin, selTop, margin + margin / 4, selTop + layoutSel.getHeight(), paintBar);
			canvas.save();
			// The excerpt is laid out one margin narrower and drawn one margin further right, so
			// its right edge still ends one margin from the edge of the image.
			canvas.translate(margin * 2, selTop);
			layoutSel.draw(canvas);
			canvas.restore();
			
			//封面、书名、作者
			drawPic(canvas, strCoverPath, nDefaultCover, new RectF(margin, coverTop, margin + coverW, coverTop + coverH), paint);
			canvas.drawText(strBookName == null ? "" : strBookName, margin * 2 + coverW, coverTop + fontSize, paintText);
			canvas.drawText(strAuthor == null ? "" : strAuthor, margin * 2 + coverW, coverTop + fontSize * 5 / 2, paintSel);
			
			// The file name is fixed, so each call overwrites the previous card.
			String strPath = mycanfunc.getRootPath() + "sharenote.png";
			FileOutputStream out = new FileOutputStream(strPath);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			bmp.recycle();
			return strPath;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private StaticLayout makeLayout(String text, TextPaint paint, int width) {
		return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
	}
	
	/**
	 * 路径为空或文件不存在时画默认图片
	 */
	private void drawPic(Canvas canvas, String strPath, int nDefault, RectF dst, Paint paint) {
		Bitmap pic = null;
		// A file that exists but does not decode also leaves pic null and falls back to the
		// default resource.
		if (strPath != null && strPath.length() > 0 && new File(strPath).exists()) {
			pic = BitmapFactory.decodeFile(strPath);
		}
		if (pic == null) {
			pic = BitmapFactory.decodeResource(mContext.getResources(), nDefault);
		}
		canvas.drawBitmap(pic, null, dst, paint);
	}
}
