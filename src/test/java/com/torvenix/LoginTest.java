/*
 * Robolectric tests of logging in through the plug-in. The first login copies and loads the
 * plug-in, and later taps reuse it; a corrupt plug-in file fails to load; the AppId reaches the
 * plug-in only once it is loaded; and the account switch leads to the 2.8.0 login. TestDevice
 * helpers drive the dialogs by view tag and read the results back from log lines, and each test
 * ends by resetting the process.
 */
package com.torvenix;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvenix.bamenshenqi.paysdk.R;
import com.torvenix.didi.virtualapk.VirtualApkManager;
import com.torvenix.plugin.mvp.BmPluginInIt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.torvenix.TestDevice.PLUGIN;
import static com.torvenix.TestDevice.logged;
import static com.torvenix.TestDevice.login;
import static com.torvenix.TestDevice.logs;
import static com.torvenix.TestDevice.openLoginDialog;
import static com.torvenix.TestDevice.showingDialog;
import static com.torvenix.TestDevice.start;
import static com.torvenix.TestDevice.tap;
import static com.torvenix.TestDevice.type;
import static com.torvenix.TestDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login through the plug-in, the AppId change and the account switch. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void endProcess() throws ReflectiveOperationException {
        TestDevice.newProcess();
    }

    @Test
    public void firstLoginInstallsThePluginAndHandsTheUserToTheHost() {
        HostMainActivity activity = start();
        login(activity, "alice", "2000-01-02");

        // The plug-in file sits in the files dir under this name once the login has finished.
        assertTrue(new File(activity.getFilesDir(), "BmPlugin.apk").isFile());
        assertNotNull(VirtualApkManager.getInstance(activity).getPlugin(PLUGIN));
        assertTrue(logged("BmPluginInIt->success"));
        List<String> users = logs("id = ");
        assertEquals(1, users.size());
        // The token is logged as <hidden>; the regex pins the id, birthday and auth parts and the
        // spacing between them.
        assertTrue(users.get(0), users.get(0).matches(
                "id = \\d+ +token = <hidden> +birthday = 2000-01-02 +auth = true"));
        assertNull(showingDialog());

        login(activity, "alice", "");
        users = logs("id = ");
        // After splitting on spaces, index 2 is the id number; a second login with the same
        // account must yield the same id.
        assertEquals(users.get(0).split(" +")[2], users.get(1).split(" +")[2]);
        // An empty birthday arrives as null together with auth false.
        assertTrue(users.get(1), users.get(1).endsWith("birthday = null        auth = false"));
    }

    @Test
    public void anEmptyAccountIsRefusedInTheDialog() {
        HostMainActivity activity = start();
        login(activity, "", "");

        Dialog dialog = showingDialog();
        assertNotNull(dialog);
        assertTrue(logs("id = ").isEmpty());
        // Finds the account field by tag, then its parent's fourth child, where the error text is
        // expected; this depends on the order of the dialog's layout.
        View error = ((android.view.ViewGroup) dialog.getWindow().getDecorView().findViewWithTag("account").getParent())
                .getChildAt(3);
        assertEquals("请输入账号", ((TextView) error).getText().toString());
    }

    @Test
    public void aSecondTapReusesTheLoadedPluginAndReplacesTheDialog() {
        HostMainActivity activity = start();
        Dialog first = openLoginDialog(activity);
        // Counts the version-check log lines now, so the second tap can be shown to add none.
        int checks = logs("versionName:").size();

        activity.findViewById(R.id.login_button).performClick();
        Dialog second = showingDialog();

        assertNotSame(first, second);
        // The earlier dialog must be dismissed rather than left stacked under the new one.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals(checks, logs("versionName:").size());
    }

    @Test
    public void anUnreadablePluginFailsToLoad() throws Exception {
        HostMainActivity activity = start();
        // Junk written where the plug-in file goes makes the load fail on this tap.
        Files.write(new File(activity.getFilesDir(), "BmPlugin.apk").toPath(), "not an apk".getBytes());
        activity.findViewById(R.id.login_button).performClick();
        // The load runs asynchronously, so the test waits until a toast appears.
        until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("sdk插件加载失败", ShadowToast.getTextOfLatestToast());
        assertNull(VirtualApkManager.getInstance(activity).getPlugin(PLUGIN));
        assertNull(showingDialog());
    }

    @Test
    public void appIdGoesToThePluginOnlyOnceItIsLoaded() {
        HostMainActivity activity = start();
        EditText appId = activity.findViewById(R.id.et_input_id);
        appId.setText("777");
        activity.findViewById(R.id.et_confirm_id).performClick();

        assertEquals("AppId:777", ((TextView) activity.findViewById(R.id.tv_app_id)).getText().toString());
        // Before any login, the label updates but the plug-in is not told; the toast asks the user
        // to log in.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(logged("BmPluginInIt->success"));

        login(activity, "alice", "");
        appId.setText("778");
        activity.findViewById(R.id.et_confirm_id).performClick();

        assertEquals(778, BmPluginInIt.getAppId());
        // Two success lines: one from the load during login, one from the AppId change that
        // follows it.
        assertEquals(2, logs("BmPluginInIt->success").size());
    }

    @Test
    public void anEmptyOrNonNumericAppIdDoesNothing() {
        HostMainActivity activity = start();
        // 99999999999 is beyond int range, so it fails to parse just like the non-numeric case.
        for (String bad : new String[] {"", "abc", "99999999999"}) {
            ((EditText) activity.findViewById(R.id.et_input_id)).setText(bad);
            activity.findViewById(R.id.et_confirm_id).performClick();

            assertEquals(bad, "AppId:180605", ((TextView) activity.findViewById(R.id.tv_app_id)).getText().toString());
            // These inputs are ignored silently: the label stays the same and no toast appears.
            assertNull(bad, ShadowToast.getLatestToast());
        }
    }

    @Test
    public void switchingAccountsOpensThe280LoginWhoseLoginGivesACode() {
        HostMainActivity activity = start();
        Dialog first = openLoginDialog(activity);

        tap(first, "switch_account");

        assertEquals("切换账号", ShadowToast.getTextOfLatestToast());
        assertFalse(first.isShowing());
        Dialog second = showingDialog();
        assertNotNull(second);
        assertTrue(logged("bmLogin280Dialog()"));

        Bundle[] received = new Bundle[1];
        // A direct call that replaces the dialog the switch opened; received captures the Bundle
        // passed to the callback.
        activity.bmApi.bmLogin280Dialog(activity, userInfo -> received[0] = userInfo);
        assertFalse(second.isShowing());
        Dialog third = showingDialog();
        type(third, "account", "bob");
        type(third, "birthday", "1999-09-09");
        tap(third, "login");

        // The 2.8.0 login returns a non-empty code under this key, together with the
        // authentication flag and the birthday.
        assertTrue(received[0].getString("com.torvenix.sdk.code").length() > 0);
        assertTrue(received[0].getBoolean("isAuthenticated"));
        assertEquals("1999-09-09", received[0].getString("birthday"));
    }
}
