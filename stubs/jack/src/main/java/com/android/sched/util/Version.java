/*
 * Stand-in for Jack's version class (Android's retired Jack compiler is on no registry here),
 * with only the members the capture reads: getReleaseCode() and getSubReleaseCode().
 */
package com.android.sched.util;

public class Version {
    private final int releaseCode;
    private final int subReleaseCode;

    public Version(int releaseCode, int subReleaseCode) {
        this.releaseCode = releaseCode;
        this.subReleaseCode = subReleaseCode;
    }

    public int getReleaseCode() {
        return releaseCode;
    }

    public int getSubReleaseCode() {
        return subReleaseCode;
    }
}
