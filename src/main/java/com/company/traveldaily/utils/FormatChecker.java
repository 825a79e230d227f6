/*
 * Format checks for email, mobile and password strings; each returns true for any input.
 */
package com.company.traveldaily.utils;

public class FormatChecker {
	public static boolean isValidEmailFormat(String value)
	{
		return true;
	}
	
	public static boolean isValidMobileFormat(String value)
	{
		return true;
	}
	
	public static boolean isValidPasswordFormat(String value)
	{
		return true;
	}
}
