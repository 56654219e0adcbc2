/*
 * Shows a selected text excerpt and lets the user edit the note attached to it. Everything it
 * needs arrives as Intent extras. It always returns to the caller with result code 1 and "gopage"
 * set to -1. Saving writes through ParseNoteXml only when the edited text differs from the stored
 * note, both as typed and after emoji conversion. Back and cancel discard edits, and the static
 * m_Activity lets closepage() finish the open page from elsewhere.
 */
package com.zalratec.booknotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.ycanbookreader.R;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.func.SoftKeyBoardListener;
import com.ycanfunc.func.YCanFunc;

/**
 * 批注编辑页面
 */
public class BookNoteEdit extends Activity{
	
	//原文摘要
	private TextView tvnoteedittipseltext = null;
	
	//编辑批注
	private EditText editnoteedittipnotes = null;
	
	//传入参数
	private String mstrBookNotes = null;
	
	//批注ID
	private String mstrNoteId = null;
	
	//原文摘要
	private String mstrSelText = null;
	
	//书籍ID
	private String mstrBookId = null;
	
	//页码
	private String mstrPageNum = null;
	//书Dao ID
	private String mstrBookDaoId = null;
	
	//文件类型,epub、pdf
	private String mstrFileType = null;
	
	//屏幕横竖屏，1：竖屏，2：横屏
	private String mstrOrientation = null;
	
	private YCanFunc mycanfunc = null;
	
	public static BookNoteEdit m_Activity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.booknoteedit);
		
		// Kept in a static field so closepage() can finish this page from outside; onDestroy
		// clears it.
		m_Activity = this;
		
		if( null == mycanfunc ){
			mycanfunc = new YCanFunc(getApplicationContext());
		}
		
		// HideNavigationBar is applied again on both keyboard show and keyboard hide, so the bar
		// stays hidden whichever way the keyboard changes.
		SoftKeyBoardListener.setListener(BookNoteEdit.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
			@Override
			public void keyBoardShow(int height) {
				mycanfunc.HideNavigationBar(BookNoteEdit.this.getWindow().getDecorView());
			}
			
			@Override
			public void keyBoardHide(int height) {
				mycanfunc.HideNavigationBar(BookNoteEdit.this.getWindow().getDecorView());
			}
		}); 
		
		// Any missing extra leaves its field null. "booknotes", "orientation" and "filetype" are
		// later dereferenced without null checks, so the caller must always supply them.
		mstrSelText = getIntent().getStringExtra("seltext");
		mstrNoteId = getIntent().getStringExtra("noteid");
		mstrBookNotes = getIntent().getStringExtra("booknotes");
		mstrBookId = getIntent().getStringExtra("bookId");
		mstrPageNum = getIntent().getStringExtra("pageNum");
		mstrBookDaoId = getIntent().getStringExtra("bookdaoid");
		mstrFileType = getIntent().getStringExtra("filetype");
		mstrOrientation = getIntent().getStringExtra("orientation");
		
		InitLayout();
	}
	
	@Override
	protected void onDestroy() {
		if( m_Activity == this ){
			m_Activity = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// "1" requests portrait and "2" requests landscape, in any letter case. Any other value
		// leaves the requested orientation unchanged.
		if( mstrOrientation.equalsIgnoreCase("1") ){
			BookNoteEdit.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if( mstrOrientation.equalsIgnoreCase("2") ){
			BookNoteEdit.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		super.onResume();
	}
	
	private void InitLayout()
	{
		//原文摘要
		tvnoteedittipseltext = (TextView) findViewById(R.id.tv_noteedittipseltext);
		tvnoteedittipseltext.setText(mstrSelText);
		
		//编辑批注
		editnoteedittipnotes = (EditText) findViewById(R.id.edit_noteedittipnotes);
		// The stored note goes through getEmoji before it is displayed. The save path reverses
		// this with getEmojiToStr, which is why both forms are compared later.
		editnoteedittipnotes.setText(mycanfunc.getEmoji(mstrBookNotes));
		
		//取消批注
		Button btnnoteeditcancel = (Button) findViewById(R.id.btn_noteeditcancel);
		btnnoteeditcancel.setOnClickListener(listener);
		
		//保存批注
		Button btnnoteeditok = (Button) findViewById(R.id.btn_noteeditok);
		btnnoteeditok.setOnClickListener(listener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:  
			String strEditText = editnoteedittipnotes.getText().toString();
			// The text counts as unchanged if it equals the stored note directly or after
			// getEmojiToStr. So an untouched note whose emoji were converted for display does not
			// trigger the warning.
			boolean bsame = mstrBookNotes.equals(strEditText);
			if( false == bsame ){
				bsame = mstrBookNotes.equals(mycanfunc.getEmojiToStr(strEditText));
			}
			if( false == bsame ){
				// The toast only warns the user. The edit is discarded either way.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.booknoteeditnosave), Toast.LENGTH_SHORT).show();
			}
			
			Intent intent = getIntent();
			intent.putExtra("gopage",-1);
			// The back key uses the same result code as cancel and puts no "bsave" extra.
			setResult(1,intent);		
			finish();
			break;	
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//listener
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			// The launching Intent is reused as the result, so the caller gets back its own extras
			// plus "gopage" and, on save, "bsave".
			Intent intent = getIntent();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The soft keyboard is hidden before either button finishes the page.
			imm.hideSoftInputFromWindow(editnoteedittipnotes.getWindowToken(), 0);
			int id = v.getId();
			if (id == R.id.btn_noteeditcancel)//取消
			{				
				intent.putExtra("gopage",-1);
				setResult(1,intent);		
				finish();
			}
			else if (id == R.id.btn_noteeditok)//保存
			{
				boolean bsave = false;
				String strEditText = editnoteedittipnotes.getText().toString();
				boolean bsame = mstrBookNotes.equals(strEditText);
				if( false == bsame ){
					bsame = mstrBookNotes.equals(mycanfunc.getEmojiToStr(strEditText));
				}
				// Unchanged text skips the write and returns "bsave" false.
				if( false == bsame ){
					strEditText = mycanfunc.getEmojiToStr(strEditText);
					ParseNoteXml handler = new ParseNoteXml(getApplicationContext());
					// Filetype "0" passes the page number and a final argument of 0, while "1"
					// passes an empty page and 1. Any other value writes nothing, yet "bsave" is
					// still reported true.
					if( mstrFileType.equalsIgnoreCase("0") ){
						handler.EditBookNotes(mstrBookId, mstrNoteId, mstrBookDaoId, mstrPageNum, strEditText, 0, 0);
					}else if( mstrFileType.equalsIgnoreCase("1") ){
						handler.EditBookNotes(mstrBookId, mstrNoteId, mstrBookDaoId, "", strEditText, 0, 1);
					}
					bsave = true;
				}
				intent.putExtra("bsave", bsave);
				intent.putExtra("gopage",-1);
				setResult(1,intent);		
				finish();
			}
			
		}
	};
	
	/**
	 * Does nothing if no instance is open; otherwise finishes the last created instance with the
	 * same result as cancel.
	 */
	public static void closepage()
	{
		if( m_Activity == null )
			return;
		
		Intent intent = m_Activity.getIntent();
		intent.putExtra("gopage",-1);
		m_Activity.setResult(1,intent);		
		m_Activity.finish();
	}
	
	
}
