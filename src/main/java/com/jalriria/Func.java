/*
 * Collects helpers for a reader app, all built on one stored context. Sound and vibration feedback
 * need initBeepSound before PalyShock, or only the vibration happens. initOpenFilerc prepares a
 * working folder under external storage or internal app storage, empties its tmp folder and
 * unpacks a bundled zip into an RC folder when that folder is missing. Drawing helpers place
 * text-selection handles and a magnifier crop, and they share the handle bitmaps, whose size
 * drives both drawing and hit-testing. Further helpers check the network, format durations and
 * save bitmaps under the root path that YCanFunc gives.
 */
package com.jalriria;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;

import com.zalratec.ycanbookreader.R;
import com.ycanfunc.func.YCanFunc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Func {
	private Context mcontext =null;
	private Paint paintselectpic = null;				//画笔
	/**
	 * Both handles are drawn and hit-tested with the width and height read from the up bitmap.
	 */
	private Bitmap SelectBmpDown = null;
	private Bitmap SelectBmpUp = null;
	private int SelectBmpW=0;
	private int SelectBmpH=0;
	/**
	 * Magnifier crop size in pixels, 210 by 130, used both when cropping and when placing the
	 * crop.
	 */
	private int bigGlassW = 210;
	private int bigGlassH = 130;
	private YCanFunc ycanfunc;
	private Paint paintbigglass = null;				//画笔
	
	public Func(Context context){
		mcontext = context;
		if(ycanfunc == null) {
			ycanfunc = new YCanFunc(mcontext);
		}
		if(paintselectpic == null){
			paintselectpic = new Paint();
			paintselectpic.setDither(true);
			paintselectpic.setAntiAlias(true);
			paintselectpic.setDither(true);
			paintselectpic.setFilterBitmap(true);
		}
		if(SelectBmpDown == null) {
			SelectBmpDown = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.selecttextdown);
		}
		if(SelectBmpUp == null) {
			SelectBmpUp = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.selecttextup);
			SelectBmpW = SelectBmpUp.getWidth();
			SelectBmpH = SelectBmpUp.getHeight();
		}
		
		if(paintbigglass == null){
			paintbigglass = new Paint();
			paintbigglass.setColor(Color.GREEN);
			// The border ends up black at alpha 100 of 255, drawn as an 8-pixel outline only.
			paintbigglass.setARGB(100, 0, 0, 0);
			paintbigglass.setStyle(Paint.Style.STROKE);//设置空心
			paintbigglass.setStrokeWidth(8);
		}
	}
	
	private static final float BEEP_VOLUME = 0.10f;
	private  MediaPlayer mediaPlayer;
	//点击完毕之后添加声音
	public void initBeepSound() {
		AudioManager audioService = (AudioManager) mcontext.getSystemService(mcontext.AUDIO_SERVICE);
		// In silent or vibrate mode no player is made, so PalyShock later only vibrates.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}

		// The player is built and prepared once and then reused for every beep.
		if (mediaPlayer == null) {
			// Play on the music stream.
			audioService.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = mcontext.getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// When loading or preparing fails the player is released and dropped, and
				// PalyShock then skips the sound.
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * Rewinding on completion lets the next start() play the beep from the beginning again.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
	
	private static final long VIBRATE_DURATION = 100L;
	
	/**
	 * Plays the beep only if initBeepSound prepared a player, then always vibrates for 100 ms.
	 */
	public void PalyShock(){
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		// Vibrate
		Vibrator vibrator = (Vibrator)mcontext.getSystemService(mcontext.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}
	
	//检测用户的定制目录是否存在
	public String isUserDirExists(){
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/ycanPDFReader"; ;
		File file = new File(PDFUsePath);
		if(!file.exists()){
			return "";
		}
		
		return PDFUsePath;
	}
	
	//检测用户的定制临时目录是否存在
	public String isUserTmpDirExists(){
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/ycanPDFReader/tmp"; 
		File file = new File(PDFUsePath);
		if(!file.exists()){
			return "";
		}
		
		return PDFUsePath;
	}
	
	//检测用户的RC合法目录是否存在
	public String isUserRcDirExists(){
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/ycanPDFReader/RC"; 
		File file = new File(PDFUsePath);
		if(!file.exists()){
			return "";
		}
		
		return PDFUsePath;
	}
	
	//创建用户文件路径
	public String CreateUserDir(){
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/ycanPDFReader"; 
		File file = new File(PDFUsePath);
		if(!file.exists()){
			file.mkdir();
		}
		
		return PDFUsePath;
	}
	
	//打开文件前删除历史留下的PDF缓存
	public void delPDFTmpFile(String PDFUseTmpPath){
		File fileTmp = new File(PDFUseTmpPath);
		if(fileTmp.exists()){
			DeleteFileTmp(fileTmp);
		}
	}
	
	//检测可否读取sd卡
	public String GetNoRootPath(){
		String dir = null;
		/**
		 * 首先判断sd卡 
		 */
		 //sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist){
			File filedir = Environment.getExternalStorageDirectory();//获取根目录
			dir = filedir.getAbsolutePath();
		}
		else{
			dir = mcontext.getFilesDir().getAbsolutePath();
		}
		
		return dir;
	}
	
	/**
	 * mkdir creates only the last level, so the given parent path must already exist.
	 */
	public String CreateFilesTmpDir(String path){
		String tempDir = path + "/tmp";
		File ftemp = new File(tempDir);
		if(!ftemp.exists()){
			ftemp.mkdir();
		}
		return tempDir;
	}
	
	/**
	 * The returned path is the same whether or not unpacking succeeds.
	 */
	public String CreateFilesRcDir(String path){
		String rcPath = path + "/RC";
		File frc = new File(rcPath);
		if(!frc.exists()){
			unpack(path);
		}
		return rcPath;
	}
	
	
	/**
	 * Writes every entry of the bundled zip under root and returns false on the first IOException;
	 * files already written stay in place.
	 */
	boolean unpack(String root) {
		String path = root+"/";		
		byte buf[] = new byte[16384];
        Resources res = mcontext.getResources();
        // The archive, its stream and its descriptor are closed however the unpacking ends.
        try (AssetFileDescriptor fd = res.openRawResourceFd(R.raw.rc);
        		InputStream stream = fd.createInputStream();
        		ZipInputStream zis = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                	String name = entry.getName();
        			File   outputFile = new File(path + name);		        			
        			// The canonical form resolves "." and ".." segments, and the split below
        			// yields a folder to create plus a file name; for example, root
        			// "/sdcard/ycanPDFReader" and entry "RC/a/b.dat" give the folder
        			// "/sdcard/ycanPDFReader/RC/a" and the name "b.dat".
        			String outputPath = outputFile.getCanonicalPath();
        			
        			name = outputPath.substring(outputPath.lastIndexOf("/") + 1);
        			outputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));
        			
        			File outputDir = new File(outputPath);
        			outputDir.mkdirs();
        			
        			outputFile = new File(outputPath, name);
        			outputFile.createNewFile();

        			try (FileOutputStream out = new FileOutputStream(outputFile)) {
        				int numread = 0;
        				// read returns -1 at the end of the current entry, so this loop copies
        				// only that entry through the shared 16 KB buffer.
        				while ((numread = zis.read(buf)) > 0) {
        					out.write(buf, 0, numread);
        				}
        			}
        			
                } else {
                	File newDir = new File(path+entry.getName());
                	// Creates one level only; parents of file entries are also made by mkdirs
                	// above.
                	newDir.mkdir();
                }                   
            }               
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		}
        return true;
	}
	
	//删除该文件夹下所有文件
	public void DeleteFileTmp(File file) {
		File childFile[] = file.listFiles();
		if(childFile == null){
			return;
		}
		for(int i=0; i<childFile.length; i++){
			childFile[i].delete();
		}         
	}
	
	//添加书签标记样式
	public void AddBookMarkStyle(Canvas canvas,float mViewWidth,float mfStartY) {
		// The bitmap is decoded again on each call and drawn flush with the right edge at
		// mfStartY.
		Paint paint = new Paint();	//画笔
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		Bitmap BookMarkBmp = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.bookmarkclick);
		canvas.drawBitmap(BookMarkBmp, mViewWidth-BookMarkBmp.getWidth(), mfStartY, paint);
	}
	
	public void AddBookNoteSelectPic(Canvas canvas,Vector<Float> StartNotePt,Vector<Float> EndNotePt){
		// Each vector is read as left, top, right, bottom at indices 0 to 3; for example, left 100
		// and right 140 give a middle of 120, and a 40-wide handle is drawn from x 100.
		float startmidx = StartNotePt.get(0)+((StartNotePt.get(2)-StartNotePt.get(0))/2);
		float endmidx = EndNotePt.get(0)+((EndNotePt.get(2)-EndNotePt.get(0))/2);
		float top = StartNotePt.get(1);
		float bottom = EndNotePt.get(3);
		
		canvas.drawBitmap(SelectBmpUp, startmidx-SelectBmpW/2, top-SelectBmpH, paintselectpic);
		canvas.drawBitmap(SelectBmpDown, endmidx-SelectBmpW/2, bottom, paintselectpic);
	}
	
	public Bitmap GetBigglassBmp(View view,long ptx,long pty){
		// The whole view is rendered first and then cropped, so the view must be at least 210 by
		// 130.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvass = new Canvas(bitmap);
		// 把一个View绘制到一个bitmap上
		view.draw(canvass);
		
		// The crop is centred on ptx and starts one handle height above pty, then clamped inside
		// the bitmap; for a 1080-wide view, ptx 1050 gives 945, and because 945 plus 210 exceeds
		// 1080, x becomes 870.
		long x = ptx-bigGlassW/2;
		long y = pty-SelectBmpH;
		
		int bmpw = bitmap.getWidth();
		int bmph = bitmap.getHeight();
		
		if(x<0){
			x = 0;
		}else if((x+bigGlassW) > bmpw){
			x = bmpw-bigGlassW;
		}
		
		if(y<0){
			y = 0;
		}else if((y+bigGlassH) > bmph){
			y = bmph-bigGlassH;
		}
		
		bitmap = Bitmap.createBitmap(bitmap,(int)x, (int)y, bigGlassW, bigGlassH);
		Canvas canvas = new Canvas(bitmap);
		// The clip bounds cover the whole crop, so the border traces its edge.
		Rect rect = canvas.getClipBounds();
		canvas.drawRect(rect, paintbigglass);
		
		return bitmap;
	}
	
	public void AddBookNoteSelectBigglass(Canvas canvas,Bitmap selectBmp,float ptx,float pty,int ScreenW,int ScreenH,float obligateleft,float obligatetop){
		// The left edge is centred on ptx and the top sits two glass heights above pty;
		// obligateleft and obligatetop count by absolute value as offsets, and a 10-pixel margin
		// is kept from the sides.
		float left = ptx-(bigGlassW/2);
		float top = pty-bigGlassH-(bigGlassH);
		
		if( (ptx-Math.abs(obligateleft)+(bigGlassW/2)) >= ScreenW ){			//最右边界
			left = ScreenW-bigGlassW-10+Math.abs(obligateleft);
		}
		
		if( (left-Math.abs(obligateleft)-10) <= 0 ){			//最左边界
			left = 10+Math.abs(obligateleft);
		}
		
		if(obligatetop < 0){
			// When the glass would reach the top edge it flips below the finger; for example, pty
			// 200 gives a top of -60, so the top becomes 330.
			if((top-Math.abs(obligatetop)) <= 0) {
				top = pty+bigGlassH;
			}
		}else{
			if((top) <= 0) {
				top = pty+bigGlassH;
			}
		}
		
		canvas.drawBitmap(selectBmp, left, top, paintselectpic);
	}
	
	public void DrawMoveSelNote(Canvas canvas,Bitmap noteselcachebmp,float ptx,float pty,int pageW,int pageH){
		
		// Clamping runs left and top first, then right and bottom, so a bitmap larger than the
		// page ends at a negative position.
		if(ptx < 0){
			ptx = 0;
		}
		
		if(pty < 0){
			pty = 0;
		}
		
		if( (ptx+noteselcachebmp.getWidth()) > pageW ){		//右边界
			ptx = pageW-noteselcachebmp.getWidth();
		}
		
		if( (pty+noteselcachebmp.getHeight()) > pageH ){		//下边界
			pty = pageH-noteselcachebmp.getHeight();			
		}
		
		canvas.drawBitmap(noteselcachebmp, ptx, pty, paintselectpic);
	}
	
	//判断选中的是上图标还是下图标,0都不是，1是上图标，2是下图标
	public int onClickSelectPic(Vector<Float> StartNotePt,Vector<Float> EndNotePt,float x,float y){
		// The rectangles match where AddBookNoteSelectPic draws the handles, and the start handle
		// is tested first, so a tap on an overlap returns 1.
		float startmidx = StartNotePt.get(0)+((StartNotePt.get(2)-StartNotePt.get(0))/2);
		float endmidx = EndNotePt.get(0)+((EndNotePt.get(2)-EndNotePt.get(0))/2);
		float top = StartNotePt.get(1);
		float bottom = EndNotePt.get(3);
		
		//上图标、下图标区域rectfup、rectfdown
		RectF mrectftop = new RectF(startmidx-SelectBmpW/2, top-SelectBmpH, startmidx+SelectBmpW/2, top);	
		RectF mrectfbottom = new RectF(endmidx-SelectBmpW/2, bottom, endmidx+SelectBmpW/2, bottom+SelectBmpH);	

		if(mrectftop.contains(x, y)){		//点击的是选中区开始部分的选中图标
			return 1;
		}
		
		if(mrectfbottom.contains(x, y)){		//点击的是选中区结束部分的选中图标
			return 2;
		}
		
		return 0;
	}
	
	public Map<String,String> initOpenFilerc(){
		// The map holds one entry whose value is the user folder: key "0" when the RC folder was
		// missing and unpacking was tried, key "1" when it already existed.
		Map<String,String> mapresult = new HashMap<String, String>();
		String strUsePath = isUserDirExists(); 
		if(strUsePath.equals(""))
		{
			strUsePath = CreateUserDir();
		}
		
		
		//删除该目录下所有临时文件
		String strUseTmpPath = isUserTmpDirExists();
		if(strUseTmpPath.equals("")){
			strUseTmpPath = CreateFilesTmpDir(strUsePath);
		}
		
		// The tmp folder is emptied on every call, including when it has just been made.
		delPDFTmpFile(strUseTmpPath);
		
		//判断rc路径是否合法
		String strUseRcPath = isUserRcDirExists();
		if(strUseRcPath.equals("")){
			CreateFilesRcDir(strUsePath);
			mapresult.put("0", strUsePath);
		}else{
			mapresult.put("1", strUsePath);
		}
		
		return mapresult;
	}
	
	public boolean isNetworkConnected(){
		//获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）  
	    ConnectivityManager mConnectivityManager = (ConnectivityManager) mcontext.getSystemService(mcontext.CONNECTIVITY_SERVICE);
	    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	    // Gives true only when there is an active network that reports itself as available.
	    if (mNetworkInfo != null) {
	        return mNetworkInfo.isAvailable();
	    }
	    return false;
	}
	
	public String sectoformat(long sec){
	    Integer ss = 1000;
	    Integer mi = ss * 60;
	    Integer hh = mi * 60;
	    Integer dd = hh * 24;
	 
	    // The seconds are turned into milliseconds and then split into days, hours, minutes and
	    // seconds, with zero units skipped; 3725 gives 1 hour, 2 minutes and 5 seconds, 0 gives an
	    // empty string, and the millisecond part is always zero.
	    long ms = sec * 1000;
	    Long day = ms / dd;
	    Long hour = (ms - day * dd) / hh;
	    Long minute = (ms - day * dd - hour * hh) / mi;
	    Long second = (ms - day * dd - hour * hh - minute * mi) / ss;
	    Long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;
	 
	    StringBuffer sb = new StringBuffer();
	    if(day > 0) {
	        sb.append(day+mcontext.getResources().getString(R.string.day));
	    }
	    if(hour > 0) {
	        sb.append(hour+mcontext.getResources().getString(R.string.hour));
	    }
	    if(minute > 0) {
	        sb.append(minute+mcontext.getResources().getString(R.string.minute));
	    }
	    if(second > 0) {
	        sb.append(second+mcontext.getResources().getString(R.string.second));
	    }
	    if(milliSecond > 0) {
	        sb.append(milliSecond+mcontext.getResources().getString(R.string.millisecond));
	    }
	    return sb.toString();
	}

	
	/**
	 * Adds "cover/" to the YCanFunc root and creates that one level if it is absent.
	 */
	public String getfilecoverpath(){
		String rootpath = ycanfunc.getRootPath();
		rootpath = rootpath + "cover/";
		File file = new File(rootpath);
		if(!file.exists()){
			file.mkdir();
		}
		
		return rootpath;
	}
	
	//保存图片到本地
	public String SavePicToLocal(Bitmap mBitmap,String strSuffix){
		FileOutputStream fileStream = null;
		String sdStatus = Environment.getExternalStorageState();
		if(!sdStatus.equals(Environment.MEDIA_MOUNTED)){
			return "";
		}
		
		String rootpath = ycanfunc.getRootPath();
		rootpath = rootpath + "signature/";
		File fileroot = new File(rootpath);
		if(!fileroot.exists()){
			fileroot.mkdir();
		}
		
		String struuid = UUID.randomUUID().toString();
		String picpath = rootpath + struuid+ "." +strSuffix;

		try {
			fileStream = new FileOutputStream(picpath);
			if(strSuffix.equalsIgnoreCase("png")){
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
			}else{
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			picpath = "";
		} finally {
			if(fileStream != null){
				try {
					fileStream.flush();
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// An empty path tells that the file could not be opened.
		return picpath;
	}
}
