// Stand-in for mp3agic's InvalidDataException: thrown when a file holds no usable MPEG audio or a broken tag.
package com.mpatric.mp3agic;

public class InvalidDataException extends Exception {
	public InvalidDataException(String message) {
		super(message);
	}

	public InvalidDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
