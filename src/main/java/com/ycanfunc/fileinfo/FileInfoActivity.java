/*
 * Shows the chapter list of a book passed in the Intent. It returns the chosen chapter's page to
 * the caller under gopage, or -1 when the user leaves with the back key.
 */
package com.ycanfunc.fileinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalratec.ycanbookreader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 目录页：列出章节标题，点击返回该章节的gopage，返回键返回gopage -1
 */
public class FileInfoActivity extends Activity {
	
	//章节列表，每项title、pagenum
	private List<Map<String, Object>> mOutLineItem = null;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileinfo);
		
		// The extra must be a serializable list of maps; without it the list is simply empty.
		mOutLineItem = (List<Map<String, Object>>) getIntent().getSerializableExtra("outlineitem");
		if (mOutLineItem == null) {
			mOutLineItem = new ArrayList<Map<String, Object>>();
		}
		
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < mOutLineItem.size(); i++) {
			titles.add(String.valueOf(mOutLineItem.get(i).get("title")));
		}
		
		ListView lvOutLine = (ListView) findViewById(R.id.lv_fileinfooutline);
		lvOutLine.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		lvOutLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// pagenum may be stored as any object, but its text must parse as an integer.
				int page = Integer.parseInt(mOutLineItem.get(position).get("pagenum").toString());
				finishWithPage(page);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here so the caller always gets a result, with -1 meaning that
		// no chapter was picked.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithPage(-1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void finishWithPage(int page) {
		Intent intent = new Intent();
		intent.putExtra("gopage", page);
		// Result code 1 is used both for a pick and for back, so callers tell them apart by
		// gopage.
		setResult(1, intent);
		finish();
	}
}
