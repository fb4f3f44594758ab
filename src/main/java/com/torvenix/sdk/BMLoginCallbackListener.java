/*
 * Callback contract that hands over a user-info Bundle when login succeeds.
 */
package com.torvenix.sdk;

import android.os.Bundle;

public interface BMLoginCallbackListener {

    void onLoginSuccess(Bundle userInfo);

}
