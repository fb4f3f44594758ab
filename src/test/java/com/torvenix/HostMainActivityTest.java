/*
 * Robolectric tests that start HostMainActivity through the TestDevice helpers. They check the
 * screen's labels and views, the runtime-permission request, the conversion of the amount field
 * from yuan to fen, and the environment toggle that ends the process. Each test resets
 * process-wide state afterwards, so statics set by one test do not carry into the next.
 */
package com.torvenix;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.torvenix.bamenshenqi.paysdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.torvenix.TestDevice.PERMISSIONS;
import static com.torvenix.TestDevice.answerPermissions;
import static com.torvenix.TestDevice.logged;
import static com.torvenix.TestDevice.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The demo screen's start, its amount field and the environment toggle. */
@RunWith(RobolectricTestRunner.class)
public class HostMainActivityTest {

    @After
    public void endProcess() throws ReflectiveOperationException {
        // Runs after every test, even a failing one, so leftover listeners or flags from one test
        // never reach the next.
        TestDevice.newProcess();
    }

    /**
     * Throws ClassCastException when the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheScreenAndAsksForThePermissions() {
        HostMainActivity activity = start();

        assertTrue(logged("初始化joke插件"));
        assertEquals("AppId:180605", text(activity, R.id.tv_app_id));
        assertEquals("正式和测试环境切换(当前正式环境)", text(activity, R.id.bt_new_activity));
        for (int id : new int[] {R.id.login_button, R.id.pay_button, R.id.hotfix, R.id.et_input_money,
                R.id.et_input_id, R.id.et_confirm_id}) {
            assertNotNull(activity.findViewById(id));
        }
        // The permission request shows up as an activity started for a result; its intent extra
        // lists the requested names.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        // Compared as lists, so the order counts: PERMISSIONS must follow the order in which the
        // activity asks.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
    }

    @Test
    public void grantedPermissionsLeadToSyncAndUpload() {
        HostMainActivity activity = start();
        // The true answer grants the request; the test then expects no toast at all.
        answerPermissions(activity, true);

        assertTrue(logged("得到权限"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deniedPermissionsLeadToSyncAndAToast() {
        HostMainActivity activity = start();
        answerPermissions(activity, false);

        assertFalse(logged("得到权限"));
        assertEquals("我们无法获取您本地的用户信息，需要您重新输入账号密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heldPermissionsAreNotAskedFor() {
        // Granting up front makes the activity skip the request, so nothing is left pending for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        HostMainActivity activity = start();

        assertTrue(logged("已有权限"));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void amountInYuanIsKeptInFen() {
        HostMainActivity activity = start();
        EditText money = activity.findViewById(R.id.et_input_money);
        money.setText("12.345");
        // 12.345 yuan gives 1234 fen: the third decimal is dropped, not rounded up to 1235.
        assertEquals(1234, activity.amountFen);
        money.setText("4.56");
        // 4.56 * 100 as a double is 455.99999999999994, so plain truncation would give 455; this
        // case checks that the conversion still yields 456.
        assertEquals(456, activity.amountFen);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void emptyUnparsableOrNonPositiveAmountsToastAndFallBackToOne() {
        HostMainActivity activity = start();
        EditText money = activity.findViewById(R.id.et_input_money);
        for (String bad : new String[] {"", "abc", "0"}) {
            // A valid value first turns each bad input into a real text change, so the watcher
            // fires and amountFen starts from 500 rather than from the previous fallback.
            money.setText("5");
            // Clears the toast left by the previous case, so the assertion sees only this input's
            // toast.
            ShadowToast.reset();
            money.setText(bad);

            assertEquals(bad, "请输入正确的金额", ShadowToast.getTextOfLatestToast());
            // The fallback is 1 fen, not 0.
            assertEquals(bad, 1, activity.amountFen);
        }
    }

    @SuppressWarnings("removal")
    @Test
    public void environmentToggleStoresTheFlagAndEndsTheProcess() {
        HostMainActivity activity = start();
        // An array, so the anonymous SecurityManager can write into it; -1 means exit was never
        // reached.
        int[] exitStatus = {-1};
        // System.exit would end the test JVM, so a SecurityManager intercepts it and throws
        // instead; this needs a Java version that still allows setting one.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so Robolectric and the click handler keep running
            // normally.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing unwinds out of performClick before the JVM can exit, carrying the
                // status out through exitStatus.
                throw new SecurityException("exit");
            }
        });
        try {
            activity.findViewById(R.id.bt_new_activity).performClick();
            fail("the process should end");
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            // Removed in finally, so later tests run without it whether or not the click threw.
            System.setSecurityManager(null);
        }

        assertEquals(0, exitStatus[0]);
        assertTrue(activity.isFinishing());
        // The flag has to be stored before exit is called, or it would be lost with the process.
        assertTrue(activity.getSharedPreferences("hostmain", Context.MODE_PRIVATE).getBoolean("neturl", false));
        // A fresh start reads the stored flag and shows the test environment label.
        assertEquals("正式和测试环境切换(当前测试环境)", text(start(), R.id.bt_new_activity));
    }
}
