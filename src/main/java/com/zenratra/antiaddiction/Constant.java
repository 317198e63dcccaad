/*
 * Builds the anti-addiction service endpoint URLs from one base URL, which the antiaddiction.url
 * system property overrides when set.
 */
package com.zenratra.antiaddiction;

/**
 * 接口地址
 * 
 */
public class Constant {
	public static final String URL = System.getProperty("antiaddiction.url", "http://192.168.1.10:33031");

	public static final String URL_REG = URL + "/reg";
	public static final String URL_LOGIN = URL + "/login";
	public static final String URL_TIMEREPORT = URL + "/timereport";
	public static final String URL_PAYREPORT = URL + "/payreport";
}
