package me.gall.verdandi;

/**
 * Checked, so callers must catch or declare it; the message goes unchanged to Exception.
 */
public class APINotAvailableException extends Exception {

	public APINotAvailableException(String message) {
		super(message);
	}
}
