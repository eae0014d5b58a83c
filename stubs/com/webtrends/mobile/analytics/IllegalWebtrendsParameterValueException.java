package com.webtrends.mobile.analytics;

/**
 * Stand-in for the Webtrends SDK's exception for a rejected parameter value.
 */
public class IllegalWebtrendsParameterValueException extends Exception {
	public IllegalWebtrendsParameterValueException(String message) {
		super(message);
	}
}
