/*
 * Callback interface that receives the SMIAnalyzer when its analysis completes.
 */
package com.cyletra.analyzer;

public interface OnSMIAnalyzeCompletionListener {
	public void onCompletion(SMIAnalyzer analyzer);
}
