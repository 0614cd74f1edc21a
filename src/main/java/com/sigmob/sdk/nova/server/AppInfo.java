/*
 * Plain mutable holder for a package name, a quick package name, a tid and a type, with a toString
 * that prints each value in single quotes.
 */
package com.sigmob.sdk.nova.server;

public final class AppInfo {
    public String pkgName;
    public String quickPkgName;
    public String tid;
    public String type;

    public AppInfo(String pkgName, String quickPkgName, String tid, String type) {
        this.pkgName = pkgName;
        this.quickPkgName = quickPkgName;
        this.tid = tid;
        this.type = type;
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "pkgName='" + pkgName + '\'' +
                ", quickPkgName='" + quickPkgName + '\'' +
                ", tid='" + tid + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
