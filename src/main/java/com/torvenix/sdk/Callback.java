/*
 * A single-method callback that hands back one result, such as UpdateDialog's confirm-or-cancel
 * choice.
 */
package com.torvenix.sdk;

public interface Callback<T> {

    void onResult(T response);
}
