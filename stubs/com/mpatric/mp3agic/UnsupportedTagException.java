// Stand-in for mp3agic's UnsupportedTagException: thrown for an ID3v2 tag of a version this reader does not know.
package com.mpatric.mp3agic;

public class UnsupportedTagException extends Exception {
	public UnsupportedTagException(String message) {
		super(message);
	}
}
