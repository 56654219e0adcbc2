/*
 * Possible outcomes of a hit test on a page.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

enum Hit {
	Nothing,
	Widget,
	Annotation;
}
