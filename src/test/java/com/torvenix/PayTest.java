/*
 * Robolectric tests of payment. They cover the checks on an order Bundle, the pay screen that
 * shows the order and reports paid, failed or cancelled back to the host, the 2.8.0 pay call's own
 * listener, and the SDK broadcasts that reach only listeners built with a Context.
 * PayActivity.answerPaid decides whether a tap on pay succeeds, failure being the default, and it
 * is reset after each test along with the rest of the process state.
 */
package com.torvenix;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.bamenshenqi.paysdk.R;
import com.torvenix.plugin.mvp.ui.activity.PayActivity;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.BMPaymentCallbackListener;
import com.torvenix.sdk.CallbackListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.torvenix.TestDevice.logged;
import static com.torvenix.TestDevice.login;
import static com.torvenix.TestDevice.openLoginDialog;
import static com.torvenix.TestDevice.startWithPermissions;
import static com.torvenix.TestDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay screen, the 2.8.0 pay call and the SDK's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @After
    public void endProcess() throws ReflectiveOperationException {
        // answerPaid is static, so one test that set it to true would make the next test's
        // payments succeed.
        PayActivity.answerPaid(false);
        TestDevice.newProcess();
    }

    /** Starts the activity that the app started, as the device does, and taps its button or backs out. */
    private static PayActivity payScreen() {
        // Robolectric records startActivity rather than launching anything, and
        // getNextStartedActivity also removes the intent from that queue, so each call takes a new
        // screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup drives the activity through create, start and resume, so its views exist before
        // the test taps them.
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private static void pay(PayActivity screen) {
        screen.getWindow().getDecorView().findViewWithTag("pay").performClick();
        // Runs the work posted to the main thread, so the result callback fires before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle order() {
        Bundle bundle = new Bundle();
        bundle.putString("productName", "月卡");
        // 600 fen, that is 6 yuan; totalAmount is in fen, as the 12.34-yuan case giving 1234
        // shows.
        bundle.putLong("totalAmount", 600);
        bundle.putString("gameOrderNo", "G-1");
        bundle.putString("roleName", "勇者");
        return bundle;
    }

    @Test
    public void payBeforeLoginAsksToLogIn() {
        HostMainActivity activity = startWithPermissions();
        activity.findViewById(R.id.pay_button).performClick();

        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // No pay screen starts when nobody is logged in.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachOrderCheckHasItsToast() {
        HostMainActivity activity = startWithPermissions();
        login(activity, "alice", "");
        // Strings of 65 and 101 characters, which the checks must reject as too long.
        String longName = new String(new char[65]).replace('\0', 'x');
        String longOrder = new String(new char[101]).replace('\0', '1');
        Object[][] cases = {
                {"productName", "", "商品名称为空或长度超限"},
                {"productName", longName, "商品名称为空或长度超限"},
                {"totalAmount", -1L, "商品价格不能为负数"},
                {"gameOrderNo", "", "订单号为空或长度超限"},
                {"gameOrderNo", longOrder, "订单号为空或长度超限"},
                {"roleName", "", "游戏角色名称为空或长度超限"},
        };
        for (Object[] bad : cases) {
            Bundle bundle = order();
            // totalAmount must be put as a long; a String under that key would test a type
            // mismatch instead of a negative price.
            if (bad[1] instanceof Long) {
                bundle.putLong((String) bad[0], (Long) bad[1]);
            } else {
                bundle.putString((String) bad[0], (String) bad[1]);
            }
            // A listener without a Context; only the toast and the absence of a started activity
            // are checked.
            BMApi.openPayActivity(bundle, new CallbackListener() { });

            assertEquals(bad[0] + "=" + bad[1], bad[2], ShadowToast.getTextOfLatestToast());
            // Each rejected order starts nothing, which also leaves the queue empty for the next
            // case.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void thePayScreenShowsTheOrderAndEachResultReachesTheHost() {
        HostMainActivity activity = startWithPermissions();
        login(activity, "alice", "");
        ((EditText) activity.findViewById(R.id.et_input_money)).setText("12.34");

        activity.findViewById(R.id.pay_button).performClick();
        PayActivity screen = payScreen();
        Bundle sent = screen.getIntent().getBundleExtra("bmpay");
        // 12.34 yuan from the amount field arrives as 1234 fen in the bmpay extra.
        assertEquals(1234, sent.getLong("totalAmount"));
        LinearLayout shown = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The screen turns the fen back into yuan with two decimals.
        assertEquals("金额：12.34元", ((TextView) shown.getChildAt(1)).getText().toString());
        assertEquals("订单号：" + sent.getString("gameOrderNo"), ((TextView) shown.getChildAt(2)).getText().toString());
        // answerPaid is false by default, so this tap fails and the host logs onPaymentError.
        pay(screen);
        assertTrue(logged("onPaymentError: "));
        assertTrue(screen.isFinishing());

        activity.findViewById(R.id.pay_button).performClick();
        // Backing out of the pay screen counts as a cancel.
        payScreen().onBackPressed();
        assertTrue(logged("onPayCancel: "));

        PayActivity.answerPaid(true);
        activity.findViewById(R.id.pay_button).performClick();
        pay(payScreen());
        assertTrue(logged("onPaymentSuccess: "));
    }

    @Test
    public void pay280ReachesItsListener() {
        HostMainActivity activity = startWithPermissions();
        login(activity, "alice", "");
        List<String> results = new ArrayList<>();
        BMApi.bmPay280Activity(order(), new BMPaymentCallbackListener() {
            @Override
            public void onPaymentSuccess(int code, String message, String orderNo) {
                results.add("success " + code + " " + orderNo);
            }

            @Override
            public void onPaymentError(int code, String message, String orderNo) {
                results.add("error " + code + " " + orderNo);
            }

            @Override
            public void onPayCancel(String orderNo) {
                results.add("cancel " + orderNo);
            }
        });
        pay(payScreen());

        // Only this listener hears the result, and only once; code -1 and order G-1 come from the
        // default failure and order().
        assertEquals(List.of("error -1 G-1"), results);
    }

    @Test
    public void listenersMadeWithAContextGetTheBroadcasts() {
        HostMainActivity activity = startWithPermissions();
        List<String> heard = new ArrayList<>();
        List<String> deaf = new ArrayList<>();
        // Built with a Context, so it is expected to hear the broadcasts even though the object is
        // never stored anywhere.
        new CallbackListener(activity) {
            @Override
            public void onLogout(String userId, String userName) {
                heard.add("logout " + userId + " " + userName);
            }

            @Override
            public void onPaymentSuccess(int code, String message, String orderNo) {
                heard.add("success " + code + " " + orderNo);
            }

            @Override
            public void onPaymentError(int code, String message, String orderNo) {
                heard.add("error " + code + " " + orderNo);
            }
        };
        // Built without a Context, so it must hear nothing; deaf has to stay empty.
        new CallbackListener() {
            @Override
            public void onLogout(String userId, String userName) {
                deaf.add("logout");
            }

            @Override
            public void onPaymentError(int code, String message, String orderNo) {
                deaf.add("error");
            }
        };
        login(activity, "alice", "");
        // Index 2 of the login log line split on spaces is the user id.
        String uid = TestDevice.logs("id = ").get(0).split(" +")[2];

        BMApi.openPayActivity(order(), new CallbackListener() { });
        pay(payScreen());
        PayActivity.answerPaid(true);
        BMApi.openPayActivity(order(), new CallbackListener() { });
        pay(payScreen());
        Dialog dialog = openLoginDialog(activity);
        tap(dialog, "logout");

        // The order counts: the failed payment, then the paid one, then the logout with the id and
        // the account name.
        assertEquals(List.of("error -1 G-1", "success 0 G-1", "logout " + uid + " alice"), heard);
        assertTrue(deaf.isEmpty());
    }
}
