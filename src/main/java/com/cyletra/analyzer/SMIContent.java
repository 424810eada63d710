package com.cyletra.analyzer;

public class SMIContent {
	/** subtitle string */
	public String subTitle;
	/** Sync start time */
	public int start;
	/** Sync end time */
	public int end;
	
	/**
	 * end stays 0 until parseSMI sets it at the next sync.
	 */
	SMIContent(int start, String subTitle) {
		this.start = start;
		this.subTitle = subTitle;
	}
	
	SMIContent(int start, int end, String subTitle) {
		this.start = start;
		this.end = end;
		this.subTitle = subTitle;
	}

}
