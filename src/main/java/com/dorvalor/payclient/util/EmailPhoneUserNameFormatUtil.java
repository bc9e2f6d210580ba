package com.dorvalor.payclient.util;

public class EmailPhoneUserNameFormatUtil {

    /**
     * A mainland mobile number: eleven digits starting with 1.
     */
    public static boolean phoneFormat(String phone) {
        // matches needs the whole string, so eleven digits with a trailing space fail.
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * Letters, digits, underscores or Chinese characters, and not digits only, so that a name
     * is never taken for a phone number.
     */
    public static boolean userName(String name) {
        // \w here is ASCII only; the range adds the common CJK ideographs.
        return name != null && name.matches("[\\w\\u4e00-\\u9fa5]+") && !name.matches("\\d+");
    }
}
