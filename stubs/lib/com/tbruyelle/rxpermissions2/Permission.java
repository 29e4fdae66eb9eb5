/*
 * Stand-in for com.tbruyelle.rxpermissions2.Permission (the RxPermissions library, not served by
 * any registry). Only the members this app uses.
 */
package com.tbruyelle.rxpermissions2;

/**
 * The answer for one permission, as emitted by {@link RxPermissions#requestEach(String...)}.
 */
public class Permission {
    /**
     * Unlike the library's Permission, there is no shouldShowRequestPermissionRationale.
     */
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
