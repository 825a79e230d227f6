/*
 * Turns bytes into lowercase hexadecimal text, two characters per byte with the high half first.
 * The two helpers map a value of 0–9 or 10–15 to its character.
 */
package com.company.traveldaily.utils;

public class Hexer {

    // c为大于等于0小于10的非负数
    private static char _nonNegativeNumberToHex(byte c)
    {
        return (char)(c + 0x30); // int '0' is 48
    }
    
    // c为大于等于10小于16的数字
    private static char _greaterThanTenToHex(byte c)
    {
        return (char)(c + 0x61 - 10); // int 'a' is 97, minus 10 for constant 10
    }
    
	public static String encodeHexString(byte[] data) {
		String ret = "";

        for (int i = 0; i < data.length; ++i)
        {
            byte c = data[i];

            // The shift carries the sign bit, so the mask that follows is needed, e.g. 0xAB shifts
            // to 0xFA and masks to 0xA, giving 'a'.
            c = (byte)(c >> 4);
            c = (byte)(c & 0xF);
            
            if (c < 10) {
                ret += _nonNegativeNumberToHex(c);
            } else {
                ret += _greaterThanTenToHex(c);
            }

            c = (byte)(data[i] & 0xF);
            if (c < 10) {
            	ret += _nonNegativeNumberToHex(c);
            } else {
            	ret += _greaterThanTenToHex(c);
            }
        }
        
        return ret;
	}
}
