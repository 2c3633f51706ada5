package com.melsatra.insta360.arutils.utils;

import com.melsatra.extradata.StringIdHasher;

/**
 * Names a file (or a request) after the MD5 of a text, in lower-case hex.
 */
public class Md5FileNameGenerator {

    public String generate(String text) {
        return new StringIdHasher().hash(text);
    }
}
