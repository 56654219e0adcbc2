// Stand-in for the native PDF engine's character record (see PDFFileLib): one character's box on
// its page, in unzoomed page units measured from the page's top-left corner. A line ends with a
// "\r" record followed by a "\n" record.
package com.ycan;

public class PDFText {
	private final String text;
	private final float left;
	private final float top;
	private final float right;
	private final float bottom;

	public PDFText(String text, float left, float top, float right, float bottom) {
		this.text = text;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public String GetStrText() {
		return text;
	}

	public float GetTextLeft() {
		return left;
	}

	public float GetTextTop() {
		return top;
	}

	public float GetTextRight() {
		return right;
	}

	public float GetTextBottom() {
		return bottom;
	}
}
