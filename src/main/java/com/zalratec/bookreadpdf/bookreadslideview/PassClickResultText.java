/*
 * A click result whose acceptVisitor passes it to the visitor's visitText method.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

class PassClickResultText extends PassClickResult {

	public PassClickResultText(boolean _changed) {
		super(_changed);
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitText(this);
	}
}
