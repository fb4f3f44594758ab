/*
 * Replacement for the permission library's result listener.
 */
package com.torvenix.permissions;

import java.util.List;

public interface OnPermission {

    /** Some or all were granted; isAll when none was denied. */
    void hasPermission(List<String> granted, boolean isAll);

    /** Some were denied; quick when the system no longer asks for one of them. */
    void noPermission(List<String> denied, boolean quick);
}
