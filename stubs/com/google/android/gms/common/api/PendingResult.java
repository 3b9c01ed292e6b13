// Stand-in for Google Play services' PendingResult. The stand-in Drive works on local files and
// has its result before the call returns, so await() returns at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
