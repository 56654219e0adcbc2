package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * Base result of passing a click on; this base class accepts visitors but calls none of them.
 */
class PassClickResult {
	
	/** Indicates whether the screen needs updating as a result */
	public final boolean changed;
	
	public PassClickResult(boolean _changed) {
		changed = _changed;
	}
	
	public void acceptVisitor(PassClickResultVisitor visitor) {
	}
}
