/*
 * A click result whose acceptVisitor passes it to the visitor's visitSignature method; the
 * constructor's flag goes to the base.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

class PassClickResultSignature extends PassClickResult {

	public PassClickResultSignature(boolean _changed) {
		super(_changed);
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitSignature(this);
	}
}
