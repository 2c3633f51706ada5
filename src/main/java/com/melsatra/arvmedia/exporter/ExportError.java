package com.melsatra.arvmedia.exporter;

/**
 * Why an export failed: a code, the part that failed (domain) and a description.
 */
public class ExportError {
    private final int mErrorCode;
    private final String mDomain;
    private final String mDesc;

    public ExportError(int errorCode, String domain, String desc) {
        mErrorCode = errorCode;
        mDomain = domain;
        mDesc = desc;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getDesc() {
        return mDesc;
    }
}
