/*
 * Callback interface that receives the SLAnalyzer when its analysis completes.
 */
package com.cyletra.analyzer;

public interface OnAnalyzeCompletionListener {
	public void onCompletion(SLAnalyzer analyzer);
}
