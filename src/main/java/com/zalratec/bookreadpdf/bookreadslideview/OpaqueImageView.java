/*
 * ImageView whose isOpaque always returns true, so Android treats it as fully covering its bounds
 * when drawing.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
class OpaqueImageView extends ImageView {
	public OpaqueImageView(Context context) {
		super(context);
	}
	public boolean isOpaque() {
		return true;
	}
}
