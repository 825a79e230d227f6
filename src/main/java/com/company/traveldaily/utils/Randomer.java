/*
 * Builds a random string of the requested length from digits and Latin letters in both cases.
 */
package com.company.traveldaily.utils;

import java.util.Random;

public class Randomer {

    private static final String chs = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String randomString(int len)
    {
        String ret = "";
        
        // Any length below 1 or above 100 gives an empty string.
        if (len < 1) {
            return ret;
        }

        // we dont allow len greater than 100
        if (len > 100)
        {
            return ret;
        }

        char[] chars = new char[len];
        Random r = new Random();
        int chslen = chs.length();

        for (int i = 0; i < len; ++i)
        {
            // Each position is drawn on its own from the 62 characters, using a new Random made
            // for each call.
            chars[i] = chs.charAt(r.nextInt(chslen));
        }
        
        ret = new String(chars);

        return ret;
    }
}
