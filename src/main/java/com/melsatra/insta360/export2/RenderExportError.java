/*
 * Carries an export failure as a code, a domain and a description, either copied from an
 * ExportError or passed in directly. The values are set only in the constructors and read back
 * through getters.
 */
package com.melsatra.insta360.export2;

import com.melsatra.arvmedia.exporter.ExportError;

public class RenderExportError {

    private int mErrorCode;
    private String mErrorDomain;
    private String mErrorDesc;

    public RenderExportError(ExportError error) {
        this.mErrorCode = error.getErrorCode();
        this.mErrorDomain = error.getDomain();
        this.mErrorDesc = error.getDesc();
    }

    public RenderExportError(int errorCode, String domain, String desc) {
        this.mErrorCode = errorCode;
        this.mErrorDomain = domain;
        this.mErrorDesc = desc;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDomain() {
        return mErrorDomain;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }
}
