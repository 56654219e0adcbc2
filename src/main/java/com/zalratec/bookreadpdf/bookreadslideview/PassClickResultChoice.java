/*
 * A click result whose acceptVisitor passes it to the visitor's visitChoice method.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

class PassClickResultChoice extends PassClickResult {

	public PassClickResultChoice(boolean _changed) {
		super(_changed);
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitChoice(this);
	}
}
