/*
 * Reports progress as a numerator over a denominator, e.g. 3 of 10.
 */
package com.torvonix;

public interface ProgressListener {
	
	public void onProgress(int numerator,int denominator);
	
}
