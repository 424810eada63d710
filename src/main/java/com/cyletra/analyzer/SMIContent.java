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
	SMIContent(int start, String string) {
		this.start = start;
		this.subTitle = string;
	}
	
	SMIContent(int start, int end, String string) {
		this.start = start;
		this.end = end;
		this.subTitle = string;
	}

}
