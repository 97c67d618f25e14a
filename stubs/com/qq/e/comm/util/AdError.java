// Part of the stand-in for the GDT ad SDK (com.qq.e), which no package registry here serves: the
// error that a load without an ad reports.
package com.qq.e.comm.util;

public class AdError {

    public final int errorCode;
    public final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
