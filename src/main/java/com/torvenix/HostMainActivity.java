/*
 * Demo screen for the host payment SDK. It sets up the plugin manager, sends button clicks to
 * onClick, and keeps the typed amount and AppId in fields. Edits to the amount box are converted
 * to fen in amountFen, which the pay branch reads when it builds the order bundle. The
 * test/production flag is read from shared preferences and handed to PluginLoader in onCreate.
 * Toggling it saves the flipped value and exits the process, so the next launch applies it.
 * Confirming a new AppId calls initPlugin, which initialises the payment plugin by reflection only
 * when that plugin is loaded.
 */
package com.torvenix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.bamenshenqi.paysdk.R;
import com.torvenix.didi.virtualapk.VirtualApkManager;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.BMError;
import com.torvenix.sdk.BMLoginCallbackListener;
import com.torvenix.sdk.CallbackListener;
import com.torvenix.sdk.PluginLoader;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;

public class HostMainActivity extends Activity implements View.OnClickListener {

    EditText moneyInput;
    /**
     * Order amount in fen, hundredths of a yuan; starts at 1 and falls back to 1 on invalid or
     * non-positive input.
     */
    long amountFen = 1;
    /**
     * Assigned at the end of onCreate; the account-switch listener registered earlier reads it
     * only when that listener fires.
     */
    BMApi bmApi;
    private Button toggleButton;
    /**
     * True means the test environment (PluginLoader environment 1), false means production (2);
     * stored under the key "neturl".
     */
    boolean testEnv;
    /**
     * Shown in appIdView and used to build bmApi; the confirm button can overwrite it.
     */
    public int appId = 180605;
    TextView appIdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VirtualApkManager.getInstance(this).init();

       // A final local is needed because inside the anonymous listeners below, this would mean the
       // listener, not the activity.
       final HostMainActivity activity = this;
       setContentView(R.layout.bm_host_activity_main);
       findViewById(R.id.login_button).setOnClickListener(activity);
       findViewById(R.id.pay_button).setOnClickListener(activity);
       findViewById(R.id.hotfix).setOnClickListener(activity);

       toggleButton = findViewById(R.id.bt_new_activity);
       toggleButton.setOnClickListener(activity);
       // The default of false means a fresh install starts in production.
       testEnv = getSharedPreferences("hostmain", Context.MODE_PRIVATE).getBoolean("neturl", false);
       // The button label and the PluginLoader environment are both chosen from the same stored
       // flag, so they always agree.
       if(testEnv){
            toggleButton.setText("正式和测试环境切换(当前测试环境)");
            PluginLoader.setEnvironment(1);
       } else {
            toggleButton.setText("正式和测试环境切换(当前正式环境)");
            PluginLoader.setEnvironment(2);
       }


       appIdView = findViewById(R.id.tv_app_id);
       appIdView.setText("AppId:"+appId);

       //设置金额输入框
       moneyInput = findViewById(R.id.et_input_money);
       // Only afterTextChanged does work; it recomputes amountFen after every edit.
       moneyInput.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {

           }

           @Override
           public void afterTextChanged(Editable s) {
               String inputMoney = s.toString();
               try{
                   // Empty or non-numeric text throws NumberFormatException here and is handled by
                   // the catch below.
                   double yuan = Double.parseDouble(inputMoney);
                   // Zero or a negative amount shows a toast and resets to the 1 fen minimum.
                   if (yuan <= 0){
                       Toast.makeText(activity,"请输入正确的金额",Toast.LENGTH_SHORT).show();
                       amountFen = 1;
                   }else {
                       // The decimal form moves two places and longValue truncates, e.g. 12.345
                       // yuan gives 1234.5, which becomes 1234 fen; 4.56 stays 456.
                       amountFen = BigDecimal.valueOf(yuan).movePointRight(2).longValue();
                   }

               } catch (NumberFormatException e) {
                   // Also reached when the box is cleared, since parsing an empty string fails,
                   // and for NaN or infinite input, which BigDecimal.valueOf rejects.
                   e.printStackTrace();
                   Toast.makeText(activity,"请输入正确的金额",Toast.LENGTH_SHORT).show();
                   amountFen = 1;
               }
           }
       });

       //设置AppId修改
        final EditText text = findViewById(R.id.et_input_id);
        findViewById(R.id.et_confirm_id).setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Empty input, or input that is not an int, does nothing. The new AppId reaches
                // initPlugin with an empty channel and does not rebuild bmApi.
                if (!TextUtils.isEmpty(text.getText().toString())){
                    try {
                        appId = Integer.parseInt(text.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    appIdView.setText("AppId:"+appId);
                    initPlugin(activity, appId, "", testEnv);
                }
            }
        });

       //登录状态发生变化时，处理登录状态
       BMApi.bmAccountSwitch280(new BMSwitchAccountCallBackListener() {
           @Override
           public void onBmSwitchAccount(BMSwitchResultListener listener) {
               Toast.makeText(activity, "切换账号", Toast.LENGTH_SHORT).show();
               // The switch is acknowledged to the SDK before the login dialog opens; a null
               // listener skips only the acknowledgement.
               if (listener != null) {
                   listener.onSwitchSuccess();
               }
               //弹出登录选择按框，按需操作
               bmApi.bmLogin280Dialog(activity, new BMLoginCallbackListener() {
                   // The login result from this dialog is ignored.
                   @Override
                   public void onLoginSuccess(Bundle userinfo) {

                   }
               });
           }
       });

       // Built with the AppId and package name as they stand when onCreate ends.
       bmApi = BMApi.newInstance(this, appId, getPackageName());
    }

    /**
     * Clears focus from the amount box, then dispatches on the view id: login, pay, or environment
     * toggle. Any other id does nothing further.
     */
    @Override
    public void onClick(View v) {
        //点击跳转支付页面前，先关闭输入框
        moneyInput.clearFocus();
        if (v.getId() == R.id.login_button) {//登录
            bmApi.openBmLoginDialog(new CallbackListener() {

                @Override
                public void onLoginSuccess(Bundle userInfo) {
                    super.onLoginSuccess(userInfo);
                    // The uid and token are read under the SDK's fully qualified keys; birthday
                    // and isAuthenticated use plain keys.
                    int id = userInfo.getInt("com.torvenix.sdk.UID");
                    String token = userInfo.getString("com.torvenix.sdk.TOKEN");
                    //获取实名认证成功后用户的生日和是否认证成功字段
                    String birthday = userInfo.getString("birthday");
                    boolean auth = userInfo.getBoolean("isAuthenticated");
                    // Only whether a token exists is logged, never its value.
                    Log.e("com.torvenix.bm","id = " + id+"        token = "+(token != null ? "<hidden>" : "null")+"    birthday = "+birthday+"        auth = "+auth);
                }

                @Override
                public void onLoginError(BMError error) {
                    super.onLoginError(error);
                }

                @Override
                public void onRealNameAuthSuccess(Bundle userinfo) {
                    super.onRealNameAuthSuccess(userinfo);
                    //获取实名认证成功后用户的生日和是否认证成功字段
                    String birthday = userinfo.getString("birthday");
                    boolean auth = userinfo.getBoolean("isAuthenticated");
                    // The line is logged only when a birthday came back.
                    if(birthday!=null){
                        Log.e("com.torvenix.bm","birthday = " + birthday+"        auth = "+auth);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                }
            }, this);
        } else if ( v.getId()== R.id.pay_button) {//支付
            // totalAmount takes amountFen as it is now, e.g. typing 10 sends 1000 fen.
            Bundle bundle = new Bundle();
            //游戏商品名称
            bundle.putString("productName", "购买八门神器VIP");
            //支付金额，单位:分
            bundle.putLong("totalAmount", amountFen);
            //订单号
            bundle.putString("gameOrderNo", "NO"+System.currentTimeMillis());
            // gameOrderNo is "NO" followed by the current time in milliseconds; it is logged for
            // reference.
            Log.e("TAGTAG",bundle.getString("gameOrderNo"));
            bundle.putString("roleName", "测试帐号");
            //设置游戏客户端的游戏服务器名称
            bundle.putString("serviceName", "73区");
            //设置游戏客户端的游戏服务器id
            bundle.putLong("serviceId", 101);
            // Static call with no Activity argument; results come back through the listener, and
            // only success, error and cancel are logged.
            BMApi.openPayActivity(bundle, new CallbackListener() {
                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                }

                @Override
                public void onPaymentSuccess(int code, String message, String param) {
                    super.onPaymentSuccess(code, message, param);
                    Log.i("janus_test", "onPaymentSuccess: ");
                }

                @Override
                public void onPaymentError(int code, String message, String param) {
                    super.onPaymentError(code, message, param);
                    Log.i("janus_test", "onPaymentError: ");
                }

                @Override
                public void onOpenError(BMError error) {
                    super.onOpenError(error);
                }

                @Override
                public void onPayCancel(String message) {
                    super.onPayCancel(message);
                    Log.i("janus_test", "onPayCancel: ");
                }
            });
        } else if (v.getId() == R.id.bt_new_activity) {
            // commit writes synchronously, so the flipped flag is on disk before System.exit ends
            // the process; an asynchronous apply could be lost.
            testEnv = !testEnv;
            getSharedPreferences("hostmain", Context.MODE_PRIVATE).edit().putBoolean("neturl", testEnv).commit();
            // The activity finishes and the process exits, so the next launch re-reads the flag in
            // onCreate and sets the new PluginLoader environment.
            finish();
            System.exit(0);
        }
    }

    // 通过反射调用支付插件的初始化方法，插件未加载时提示先登录
    static void initPlugin(Context context, int appId, String channel, boolean testEnv) {
        if (VirtualApkManager.getInstance(context).getPlugin(BMApi.pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Resolved with the caller's class loader; the class needs a public no-argument
            // constructor and a public init(Context, int, String, boolean).
            Class<?> pluginClass = Class.forName("com.torvenix.plugin.mvp.BmPluginInIt");
            if (pluginClass != null) {
                Object instance = pluginClass.newInstance();
                pluginClass.getMethod("init", Context.class, int.class, String.class, boolean.class)
                        .invoke(instance, context, appId, channel, testEnv);
            }
            // Logged only when lookup, construction and the init call all complete without
            // throwing.
            Log.i("com.torvenix.bm", "BmPluginInIt->success");
        } catch (ClassNotFoundException e) {
            Log.e("com.torvenix.bm", "ClassNotFoundException--" + e.toString());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            // This case is printed to the stack trace but not logged under the tag.
            e.printStackTrace();
        }
    }
}
