/*
 * Left-pads a number's decimal text with zeros, so withZeros(7, 3) gives "007".
 */
package com.evdarix.api.util.number;

public class NumberUtil {

    public static String withZeros(int number, int len) {
        String res = number + "";
        while (res.length() < len) res = "0" + res;
        return res;
    }

}
