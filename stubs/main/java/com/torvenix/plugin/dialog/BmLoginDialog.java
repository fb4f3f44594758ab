/*
 * Stand-in for the plug-in's login dialog (a sign-in service is not rebuilt). An account logs in
 * without a password: it keeps one uid per account name (in the plug-in's preferences) and gets a
 * fresh token and login code each time; a filled birthday means real-name authenticated. The
 * result goes as status 256 to both managers' login listeners. Switch account asks the host to
 * switch; logout broadcasts ACTION_LOGOUT with the logged-in account's uid and name.
 */
package com.torvenix.plugin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.plugin.mvp.BmPluginInIt;
import com.torvenix.sdk.BroadcastHelper;
import com.torvenix.sdk.CallbackListener;

import java.util.UUID;

public class BmLoginDialog extends Dialog {

    private static final int STATUS_LOGIN = 256;

    private final EditText account;
    private final EditText birthday;
    private final TextView error;

    public BmLoginDialog(Context context) {
        super(context);
        setTitle("账号登录");
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText("登录 AppId:" + BmPluginInIt.getAppId());
        root.addView(title);
        account = field(root, "account", "账号");
        birthday = field(root, "birthday", "生日(选填，实名认证)");
        error = new TextView(context);
        error.setVisibility(View.GONE);
        root.addView(error);
        button(root, "login", "登录", v -> login());
        button(root, "switch_account", "切换账号", v -> BmNews280Manange.sendSwitchAccount(this::dismiss));
        button(root, "logout", "退出登录", v -> logout());
        setContentView(root);
    }

    private EditText field(LinearLayout root, String tag, String hint) {
        EditText field = new EditText(getContext());
        field.setTag(tag);
        field.setHint(hint);
        root.addView(field);
        return field;
    }

    private Button button(LinearLayout root, String tag, String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setTag(tag);
        button.setText(text);
        button.setOnClickListener(listener);
        root.addView(button);
        return button;
    }

    private void login() {
        String name = account.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            error.setText("请输入账号");
            error.setVisibility(View.VISIBLE);
            return;
        }
        String born = birthday.getText().toString().trim();
        boolean auth = !born.isEmpty();
        int uid = uidOf(name);
        accounts().edit().putString("current", name).commit();
        BmNewsManange.sendLoginResult(new BaseEntity<Object>(STATUS_LOGIN,
                new BmInfoEntity(uid, UUID.randomUUID().toString(), auth, auth ? born : null)));
        BmNews280Manange.sendLoginResult(new BaseEntity<Object>(STATUS_LOGIN,
                new BmNewInfoEntity(uid, UUID.randomUUID().toString(), auth, auth ? born : null)));
        dismiss();
    }

    private void logout() {
        String name = accounts().getString("current", null);
        if (name == null) {
            error.setText("未登录");
            error.setVisibility(View.VISIBLE);
            return;
        }
        accounts().edit().remove("current").commit();
        BroadcastHelper.getInstance(getContext()).sendBroadcast(new Intent(CallbackListener.ACTION_LOGOUT)
                .putExtra("uid", String.valueOf(uidOf(name))).putExtra("username", name));
        dismiss();
    }

    private SharedPreferences accounts() {
        return getContext().getSharedPreferences("bm_plugin_accounts", Context.MODE_PRIVATE);
    }

    /** The account's uid: the one it got at its first login, or the next free one. */
    private int uidOf(String name) {
        SharedPreferences accounts = accounts();
        int uid = accounts.getInt("uid." + name, 0);
        if (uid == 0) {
            uid = accounts.getInt("next", 100001);
            accounts.edit().putInt("uid." + name, uid).putInt("next", uid + 1).commit();
        }
        return uid;
    }
}
