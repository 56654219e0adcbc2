/*
 * Contract for a background task taking P parameters and returning R.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

public interface CancellableTaskDefinition<P,R>  {
	
	public R doInBackground(P... params);
			
	public void doCleanup();
	
	public void doCancel();

}
