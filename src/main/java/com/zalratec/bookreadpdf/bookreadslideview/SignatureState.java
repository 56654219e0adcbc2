package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * Signing state of a signature field.
 */
enum SignatureState {
	/** System doesn't support signing */
	NoSupport,
	/** Signature field is unsigned, but signing is available */
	Unsigned,
	/** Signature field is signed */
	Signed
}
