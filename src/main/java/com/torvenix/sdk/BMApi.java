/*
 * Game-side entry point for an SDK whose login and payment screens live in a separately loaded
 * plugin package. newInstance must run first: it stores the static context and game id, installs
 * the crash handler, asks for storage and phone permissions and syncs plugin versions. The two
 * login entry points then check for a plugin update or download it, initialise the plugin by
 * reflection and open the plugin's login dialog, with an SDK callback turning the result into a
 * Bundle for the host listener. The two pay methods validate the order Bundle, register a pay
 * callback and launch the plugin's payment activity with an explicit intent.
 */
package com.torvenix.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.SDKCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.didi.virtualapk.VirtualApkManager;
import com.torvenix.permissions.OnPermission;
import com.torvenix.permissions.XXPermissions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Keeps a Context in a static field for the static pay methods, which is why the static-field-leak
 * warning is suppressed; instance fields hold the dialogs of one login flow.
 */
@SuppressLint("StaticFieldLeak")
public class BMApi {
    /**
     * Package of the plugin. It is used both to look the plugin up in VirtualApkManager and as the
     * target package of the payment intent, so both uses must stay in step.
     */
    public static final String pluginPkg = "com.torvenix.bamenshenqi.pluginpaysdk";

    /**
     * Set only by newInstance. The static pay methods use it for toasts, plugin lookup and
     * startActivity, so newInstance must be called before them.
     */
    private static Context context;

    /**
     * Login dialog built by reflection in login; loginCallBack dismisses a showing one before a
     * new one is created.
     */
    Dialog dialog;

    // 商品名称的key
    public static final String PRODUCT_NAME = "productName";
    // 商品金额的key
    public static final String TOTAL_AMOUNT = "totalAmount";
    // 用户角色名
    public static final String USER_ROLE_NAME = "roleName";
    // 透传参数的key
    public static final String REMARK = "remark";
    // 游戏方订单号
    public static final String GAME_ORDER_NO ="gameOrderNo";
    // 服务名称
    public static final String USER_SEVER_NAME = "serviceName";
    // 服务Id
    public static final String USER_SEVER_ID = "serviceId";

    /**
     * Returned by newInstance when non-null; otherwise newInstance returns a fresh BMApi.
     */
    private static  BMApi bmApi;

    /**
     * Game id from newInstance, passed to the crash handler, the crash report upload and every
     * initBmPlugin call.
     */
    static int cpGameId;

    /**
     * 热更的dialog
     */
    UpdateDialog hotDialog;

    /**
     * Takes the host context (it must be an Activity for the permission request), the game id and
     * a channel string that is only logged.
     */
    public static BMApi newInstance(Context ctx, int cpId, String cpPlayChannel) {
        Log.i("com.torvenix.bm", "newInstance:" + cpPlayChannel);
        context = ctx;
        cpGameId = cpId;
        // Installs the crash handler before any plugin work, so failures during later steps can be
        // recorded for this game id.
        MyCrashHandler.getInstance(cpId).init(ctx);

        // Clears the loaded flag so the next login call goes through the update check instead of
        // the fast path.
        PluginLoader.pluginLoaded = false;

        // Needs all three permissions. In every branch syncPluginVersions still runs; the crash
        // report upload runs only when permission is already held or the request reports back
        // through hasPermission.
        if (!XXPermissions.isHasPermission(ctx, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")) {
            Log.i("com.torvenix.bm", "申请权限");
            if (ctx instanceof Activity) {
                XXPermissions.with((Activity) ctx)
                        .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",  "android.permission.READ_PHONE_STATE")
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // Reached after the user grants some or all of the permissions;
                                // isAll is not checked, so a partial grant also uploads the crash
                                // report.
                                PluginLoader.syncPluginVersions(ctx);
                                PluginLoader.uploadCrashReport(cpGameId);
                                Log.i("com.torvenix.bm", "得到权限");
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                // Version sync still runs without the permissions; the toast only
                                // warns that locally stored user info cannot be read.
                                PluginLoader.syncPluginVersions(ctx);
                                Toast.makeText(ctx, "我们无法获取您本地的用户信息，需要您重新输入账号密码", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                // A non-Activity context cannot host the permission request, so the request is
                // skipped with a toast and the crash report is not uploaded.
                PluginLoader.syncPluginVersions(ctx);
                Toast.makeText(ctx,"context 需要传Activity的", Toast.LENGTH_SHORT).show();
            }
        } else {
            PluginLoader.syncPluginVersions(ctx);
            PluginLoader.uploadCrashReport(cpGameId);
            Log.i("com.torvenix.bm", "已有权限");
        }
        // A fresh BMApi here starts with null dialogs, so no dialog state carries over from
        // another instance.
        if (bmApi == null) {
            return new BMApi();
        }
        return bmApi;
    }

    /** 登录相关-------- --------------------------------------------------start */
    public void openBmLoginDialog(CallbackListener listener, Context context) {
        // Login entry point. If the plugin is already loaded it goes straight to loginCallBack;
        // otherwise it resolves the plugin first and calls loginCallBack only after a successful
        // load.
        Log.i("com.torvenix.bm", "openBmLoginDialog()");
        if (PluginLoader.pluginLoaded) {
            loginCallBack(listener, context);
        } else {
            PluginLoader loader = new PluginLoader();
            // updateResult 1 means the plugin can be initialised as it is, with an empty package
            // argument. 0 means an update is needed, and the path depends on updateType. Any other
            // value ends the flow with a toast.
            loader.checkPluginUpdate(context, updateResult -> {
                if (updateResult == 1) {
                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                    initBmPlugin(context, cpGameId, "");
                    loginCallBack(listener, context);
                } else if (updateResult == 0){
                    // When updateType is anything but 1, the update is downloaded without asking
                    // and the plugin is initialised with packageUrl. When it is 1, the user is
                    // asked through UpdateDialog.
                    if (DownloadBean.getInstance().updateType != 1) {
                        loader.downloadPlugin(context, loadResult -> {
                            if (loadResult == 1) {
                                Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                initBmPlugin(context, cpGameId, DownloadBean.getInstance().packageUrl);
                                loginCallBack(listener, context);
                            } else {
                                Log.i("com.torvenix.bm", "sdk插件加载失败-热更新");
                                Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Only one update dialog at a time: a second login tap while it is open
                        // does nothing instead of stacking dialogs.
                        if (hotDialog == null) {
                            hotDialog = new UpdateDialog(context, confirmed -> {
                                // Cleared first so a later login attempt can show the dialog
                                // again, whatever the user chose.
                                hotDialog = null;
                                if (confirmed) {
                                    // Confirmed: loadPlugin is given packageUrl and the plugin is
                                    // then initialised with an empty package argument. That is the
                                    // reverse of the declined branch, which passes packageUrl to
                                    // initBmPlugin.
                                    loader.loadPlugin(DownloadBean.getInstance().packageUrl, context, loadResult -> {
                                        if (loadResult == 1) {
                                            Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                            initBmPlugin(context, cpGameId, "");
                                            loginCallBack(listener, context);
                                        } else {
                                            Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                            Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // Declined: falls back to the same downloadPlugin path as
                                    // updateType != 1, so login can still continue after a
                                    // successful download.
                                    loader.downloadPlugin(context, loadResult -> {
                                        if (loadResult == 1) {
                                            Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                            initBmPlugin(context, cpGameId, DownloadBean.getInstance().packageUrl);
                                            loginCallBack(listener, context);
                                        } else {
                                            Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                            Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                            hotDialog.show();
                        }
                    }
                } else {
                    Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     *  登录回调
     * @param listener 传入得callback
     */
    final void loginCallBack(CallbackListener listener, Context context) {
        /**
         *   .get宿主包名
         */
        if (context != null) {
            // Only for logging; the cast on the next line requires an Activity, and any other
            // non-null Context throws ClassCastException here.
            var hostClass = context.getClass();
            var hostPackageName = ((Activity) context).getApplication().getPackageName();
            Log.i("com.torvenix.bm", hostClass +"&&"+hostPackageName);
        }
        // Guards the plugin calls below. If resolution left no plugin registered under pluginPkg,
        // login stops with a toast and the listener is never called.
        if (VirtualApkManager.getInstance(context).getPlugin(pluginPkg) == null) {   // 插件包没安装
            Toast.makeText(context, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (context != null) {
            // Host context and application are only logged; nothing below depends on them.
            Context hostContext = VirtualApkManager.getInstance(context).getHostContext();
            Application application = VirtualApkManager.getInstance(context).getHostApplication();
            if (hostContext != null) {
                Log.i("com.torvenix.bm", hostContext.getClass() + "");
            }
            if (application != null) {
                Log.i("com.torvenix.bm", application.getPackageName());
            }
        }

        // Dismissing before login creates a new dialog keeps the old window from staying on screen
        // under the new one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Registers the result listener and opens the plugin dialog, in that order.
        login(context, listener);
    }

    /**
     * The listener is registered before the dialog exists, so a result the dialog reports right
     * away still finds it.
     */
    private void login(Context context, CallbackListener listener) {
        BmNewsManange.logininit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                    // Only status 256 with BmInfoEntity content reaches the host. Any other
                    // status, content type or a null entity is dropped without telling the
                    // listener.
                    if (o.getStatus() == 256) {
                        if (o.getContent() instanceof BmInfoEntity bmInfoEntity) {
                            String token = bmInfoEntity.getToken();
                            int uid = bmInfoEntity.getUuid();
                            boolean isAuthenticated = bmInfoEntity.isAuth();
                            String birthday = bmInfoEntity.getBirthday();
                            // token不写入日志
                            Log.i("com.torvenix.bm", "openBmLoginDialog:***&&"+uid + "&&" + isAuthenticated +"&&" + birthday);
                            if (listener != null) {
                                // The token goes to the host only through this Bundle; the log
                                // line above masks it.
                                Bundle bundle = new Bundle();
                                // The host reads these keys: "com.torvenix.sdk.TOKEN" and
                                // "com.torvenix.sdk.UID" carry a prefix, while "isAuthenticated" and
                                // "birthday" do not.
                                bundle.putString("com.torvenix.sdk.TOKEN", token);
                                bundle.putInt("com.torvenix.sdk.UID", uid);
                                bundle.putBoolean("isAuthenticated", isAuthenticated);
                                bundle.putString("birthday", birthday);
                                listener.onLoginSuccess(bundle);
                            }
                        }
                    }
                }
            }
        });
        try {
            // The plugin's dialog class is resolved by name at run time, so this SDK compiles
            // without the plugin's classes. The class needs a public constructor that takes only a
            // Context.
            Class<?> clz = Class.forName("com.torvenix.plugin.dialog.BmLoginDialog");
            if (clz != null) {
                Constructor<?> constructor = clz.getConstructor(Context.class);
                dialog = (Dialog) constructor.newInstance(context);
                dialog.show();
            }
            Log.i("com.torvenix.bm", "BmLoginDialog->success");
        } catch (ClassNotFoundException e) {
            Log.e("com.torvenix.bm", "ClassNotFoundException--"+e.toString());
            e.printStackTrace();
        } catch ( NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--"+e.toString());
            e.printStackTrace();
        } catch ( IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--"+e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--"+e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            // Unlike the other failures, this one is only printed and not sent to Log.e.
            e.printStackTrace();
        }
    }

    /** 登录相关-------- --------------------------------------------------end*/

    /**
     * 跳转支付
     */
    public static void openPayActivity(Bundle bundle, CallbackListener listener) {
        // 检测插件包状态
        if (VirtualApkManager.getInstance(context).getPlugin(pluginPkg) == null) {   // 插件包没安装
            // A missing plugin here means no login has loaded it yet, hence the prompt to log in
            // first.
            Toast.makeText(context,"请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("com.torvenix.bm", "openPayActivity()");

        // Reads the three order fields, then validates in a fixed order and stops at the first
        // failure with a toast. The listener is registered and the activity started only if every
        // check passes.
        String productName = bundle.getString(PRODUCT_NAME);
        // Bundle.getLong returns 0 for a missing key, so an order without TOTAL_AMOUNT reads as 0
        // and passes the amount check.
        long amount = bundle.getLong(TOTAL_AMOUNT);
        String cpOrderNo = bundle.getString(GAME_ORDER_NO);

        // 检验商品名称
        if (TextUtils.isEmpty(productName) || productName.length() > 64) {
            // Reached when the name is null, empty or over 64 characters: 64 passes, 65 fails.
            Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        // 检验商品价格
        if (amount < 0) {
            // Only negative amounts are rejected, so an amount of 0 goes through to the payment
            // screen.
            Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
            return;
        }
        // 检验订单号
        if (TextUtils.isEmpty(cpOrderNo)  || cpOrderNo.length() > 100) {
            // Same rule for the game order number with a limit of 100: 100 characters pass, 101
            // fail.
            Toast.makeText(context, "订单号为空或长度超限",Toast.LENGTH_SHORT).show();
            return;
        }

        // The role name is read only after the three checks above pass. Its limit is 80, so 81
        // characters fail.
        String userRoleName = bundle.getString(USER_ROLE_NAME);
        // 检验游戏角色名称
        if (TextUtils.isEmpty(userRoleName) || userRoleName.length() > 80) {
            Toast.makeText(context, "游戏角色名称为空或长度超限",Toast.LENGTH_SHORT).show();
            return;
        }

        // 检测插件包状态
        if (VirtualApkManager.getInstance(context).getPlugin(pluginPkg) == null) {   // 插件包没安装
            // Second plugin check using the same lookup as at the top of the method; this one
            // shows the load-failure toast instead.
            Toast.makeText(context, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // The pay listener is registered before the activity starts, so a result sent by the
        // payment screen finds it in place.
        BmNewsManange.payInit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                    // Only status 256 is used for login and 512 for pay; a pay result with any
                    // other status is ignored.
                    if (o.getStatus() == 512) {
                        if (o.getContent() instanceof BmPayEntity bmPayEntity) {
                            int code = bmPayEntity.getCode();
                            String orderNum = bmPayEntity.getOrderNum();
                            String msg = bmPayEntity.getMsg();
                            Log.i("com.torvenix.bm", "openBmLoginDialog:" + code + ":" + orderNum + ":" + msg);
                            if (listener != null) {
                                // Code 0 goes to onPaymentSuccess, -1 to onPaymentError and -400
                                // to onPayCancel. Any other code, for example -2, is logged and
                                // reaches no callback.
                                if (code ==0) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                    listener.onPaymentSuccess(code, msg, orderNum);
                                } else if (code == -1) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                    listener.onPaymentError(code, msg, orderNum);
                                } else if (code == -400) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                    listener.onPayCancel(orderNum);
                                }
                            }
                        }
                    }
                }
            }
        });

        Log.i("com.torvenix.bm", "PayActivity()");
        // The caller's whole Bundle travels under "bmpay", so the plugin reads the same keys as
        // PRODUCT_NAME and the others above, plus any extras the caller added.
        Intent intent = new Intent();
        intent.putExtra("bmpay", bundle);
        // An explicit package and class target the plugin's activity directly, without resolving
        // an intent filter.
        intent.setClassName(pluginPkg,"com.torvenix.plugin.mvp.ui.activity.PayActivity");
        context.startActivity(intent);

    }

    /** 通过反射初始化插件 */
    static void initBmPlugin(Context context, int cpGameId, String pkg) {
        // Called after each successful plugin resolution. pkg is either an empty string or
        // DownloadBean's packageUrl, depending on the update path taken.
        try{
            Class<?> clz = Class.forName("com.torvenix.plugin.mvp.BmPluginInIt");
            if (clz != null) {
                // Class.newInstance needs an accessible no-argument constructor; without one it
                // throws InstantiationException or IllegalAccessException, both caught below.
                Object object= clz.newInstance();
                // The signature must match exactly (Context, int, String), or getMethod throws
                // NoSuchMethodException.
                Method method = clz.getMethod("init", Context.class, int.class, String.class);
                method.invoke(object, context, cpGameId, pkg);
            }
            // Also logged when the class is found but init itself throws, because
            // InvocationTargetException is only raised, and caught, inside the invoke call.
            Log.i("com.torvenix.bm", "BmPluginInIt->success");
        } catch (ClassNotFoundException e) {
            Log.e("com.torvenix.bm", "ClassNotFoundException--"+e.toString());
            e.printStackTrace();
        } catch ( NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--"+e.toString());
            e.printStackTrace();
        } catch ( IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--"+e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--"+e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    public static void showFloatView() {

    }

    public static void hideFloatView() {

    }

    public void onDestroy() {

    }

    /**280 start -------------------------------------------*/
    Dialog dialog280;

    /**
     * 热更的dialog
     */
    UpdateDialog hotDialog280;

    /**
     * 280登录相关
     */
    public void bmLogin280Dialog(Context context, BMLoginCallbackListener listener) {
        // Same resolution tree as openBmLoginDialog, but it uses hotDialog280 and continues into
        // login280CallBack, so the two flows do not share update-dialog state.
        Log.i("com.torvenix.bm", "bmLogin280Dialog()");
        if (PluginLoader.pluginLoaded) {
            login280CallBack(listener, context);
        } else {
            PluginLoader loader = new PluginLoader();
            loader.checkPluginUpdate(context, updateResult -> {
                if (updateResult == 1) {
                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                    initBmPlugin(context, cpGameId, "");
                    login280CallBack(listener, context);
                } else if (updateResult == 0){
                    if (DownloadBean.getInstance().updateType != 1) {
                        loader.downloadPlugin(context, loadResult -> {
                            if (loadResult == 1) {
                                Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                initBmPlugin(context, cpGameId, DownloadBean.getInstance().packageUrl);
                                login280CallBack(listener, context);
                            } else {
                                Log.i("com.torvenix.bm", "sdk插件加载失败-热更新");
                                Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // hotDialog280 guards against stacking in the same way hotDialog does, but
                        // separately, so each flow could have its own update dialog open.
                        if (hotDialog280 == null) {
                            hotDialog280 = new UpdateDialog(context, confirmed -> {
                                hotDialog280 = null;
                                if (confirmed) {
                                    loader.loadPlugin(DownloadBean.getInstance().packageUrl, context, loadResult -> {
                                        if (loadResult == 1) {
                                            Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                            // Same confirmed-path asymmetry as the other flow:
                                            // loadPlugin gets packageUrl and init gets an empty
                                            // package argument.
                                            initBmPlugin(context, cpGameId, "");
                                            login280CallBack(listener, context);
                                        } else {
                                            Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                            Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    loader.downloadPlugin(context, loadResult -> {
                                        if (loadResult == 1) {
                                            Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                            initBmPlugin(context, cpGameId, DownloadBean.getInstance().packageUrl);
                                            login280CallBack(listener, context);
                                        } else {
                                            Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                            Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                            hotDialog280.show();
                        }
                    }
                } else {
                    Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 280登录回调
     */
    final void login280CallBack(BMLoginCallbackListener listener, Context context) {
        /**
         *   .get宿主包名
         */
        if (context != null) {
            // As in loginCallBack, a non-null context that is not an Activity throws
            // ClassCastException at the cast below.
            var hostClass = context.getClass();
            var hostPackageName = ((Activity) context).getApplication().getPackageName();
            Log.i("com.torvenix.bm", hostClass +"&&"+hostPackageName);
        }
        if (VirtualApkManager.getInstance(context).getPlugin(pluginPkg) == null) {   // 插件包没安装
            Toast.makeText(context, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (context != null) {
            Context hostContext = VirtualApkManager.getInstance(context).getHostContext();
            Application application = VirtualApkManager.getInstance(context).getHostApplication();
            if (hostContext != null) {
                Log.i("com.torvenix.bm", hostContext.getClass() + "");
            }
            if (application != null) {
                Log.i("com.torvenix.bm", application.getPackageName());
            }
        }

        // Only dialog280 is dismissed here; a showing dialog from the other login flow is left
        // open.
        if (dialog280 != null && dialog280.isShowing()) {
            dialog280.dismiss();
        }

        // Registers with BmNews280Manange and then opens the same plugin dialog class.
        login280(context, listener);
    }

    /**
     *  登录
     */
    private void login280(Context context, BMLoginCallbackListener listener) {
        // The listener is registered with BmNews280Manange instead of BmNewsManange, so a result
        // reaches this listener only if the plugin reports through that manager.
        BmNews280Manange.logininit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "login280:" + o.getStatus());
                    // Same status 256 as the token flow, but the content must be a
                    // BmNewInfoEntity; a BmInfoEntity here is ignored.
                    if (o.getStatus() == 256) {
                        if (o.getContent() instanceof BmNewInfoEntity bmNewInfoEntity) {
                            String code = bmNewInfoEntity.getBmCode();
                            // uid is read for the log line only; unlike the token flow, no UID key
                            // is put into this bundle.
                            int uid = bmNewInfoEntity.getUuid();
                            boolean isAuthenticated = bmNewInfoEntity.isAuth();
                            String birthday = bmNewInfoEntity.getBirthday();
                            // 登录code不写入日志
                            Log.i("com.torvenix.bm", "openBmLoginDialog:***&&"+uid + "&&" + isAuthenticated +"&&" + birthday);
                            if (listener != null) {
                                Bundle bundle = new Bundle();
                                // Key differs from the token key of the other flow; hosts of this
                                // flow read "com.torvenix.sdk.code".
                                bundle.putString("com.torvenix.sdk.code", code);
                                bundle.putBoolean("isAuthenticated", isAuthenticated);
                                bundle.putString("birthday", birthday);
                                listener.onLoginSuccess(bundle);
                            }
                        }
                    }
                }
            }
        });
        try {
            // Same reflected dialog class and constructor as login; only the field holding the
            // result differs.
            Class<?> clz = Class.forName("com.torvenix.plugin.dialog.BmLoginDialog");
            if (clz != null) {
                Constructor<?> constructor = clz.getConstructor(Context.class);
                dialog280 = (Dialog) constructor.newInstance(context);
                dialog280.show();
            }
            Log.i("com.torvenix.bm", "BmLoginDialog->success");
        } catch (ClassNotFoundException e) {
            // As in login, failures are logged and swallowed, leaving the 280 listener registered
            // without a dialog.
            Log.e("com.torvenix.bm", "ClassNotFoundException--"+e.toString());
            e.printStackTrace();
        } catch ( NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--"+e.toString());
            e.printStackTrace();
        } catch ( IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--"+e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--"+e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转280 支付
     */
    public static void bmPay280Activity(Bundle bundle, BMPaymentCallbackListener listener) {
        // 检测插件包状态
        if (VirtualApkManager.getInstance(context).getPlugin(pluginPkg) == null) {   // 插件包没安装
            // Same entry check as openPayActivity: with no plugin registered, the user is told to
            // log in first.
            Toast.makeText(context,"请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("com.torvenix.bm", "openPayActivity()");

        String productName = bundle.getString(PRODUCT_NAME);
        // Missing amount reads as 0 here too and passes the non-negative check.
        long amount = bundle.getLong(TOTAL_AMOUNT);
        String cpOrderNo = bundle.getString(GAME_ORDER_NO);

        // 检验商品名称
        if (TextUtils.isEmpty(productName) || productName.length() > 64) {
            // Same limits as openPayActivity: name 64, order number 100, role name 80 characters.
            Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        // 检验商品价格
        if (amount < 0) {
            Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
            return;
        }
        // 检验订单号
        if (TextUtils.isEmpty(cpOrderNo)  || cpOrderNo.length() > 100) {
            Toast.makeText(context, "订单号为空或长度超限",Toast.LENGTH_SHORT).show();
            return;
        }

        String userRoleName = bundle.getString(USER_ROLE_NAME);
        // 检验游戏角色名称
        if (TextUtils.isEmpty(userRoleName) || userRoleName.length() > 80) {
            Toast.makeText(context, "游戏角色名称为空或长度超限",Toast.LENGTH_SHORT).show();
            return;
        }

        // 检测插件包状态
        if (VirtualApkManager.getInstance(context).getPlugin(pluginPkg) == null) {   // 插件包没安装
            // Second plugin lookup, identical to the one at the top of this method.
            Toast.makeText(context, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // Registers through the same BmNewsManange.payInit as openPayActivity, not
        // BmNews280Manange, so both pay methods share one registration point. Only the listener
        // type differs.
        BmNewsManange.payInit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                    if (o.getStatus() == 512) {
                        if (o.getContent() instanceof BmPayEntity bmPayEntity) {
                            int code = bmPayEntity.getCode();
                            String orderNum = bmPayEntity.getOrderNum();
                            String msg = bmPayEntity.getMsg();
                            Log.i("com.torvenix.bm", "openBmLoginDialog:" + code + ":" + orderNum + ":" + msg);
                            if (listener != null) {
                                // Same code mapping: 0 success, -1 error, -400 cancel; other codes
                                // reach no callback.
                                if (code ==0) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                    listener.onPaymentSuccess(code, msg, orderNum);
                                } else if (code == -1) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                    listener.onPaymentError(code, msg, orderNum);
                                } else if (code == -400) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                    listener.onPayCancel(orderNum);
                                }
                            }
                        }
                    }
                }
            }
        });

        Log.i("com.torvenix.bm", "PayActivity()");
        Intent intent = new Intent();
        // The same extra key and activity as openPayActivity, so the plugin cannot tell from the
        // intent which pay method launched it.
        intent.putExtra("bmpay", bundle);
        intent.setClassName(pluginPkg,"com.torvenix.plugin.mvp.ui.activity.PayActivity");
        context.startActivity(intent);
    }

    /**
     * 280切换账号
     */
    public static void bmAccountSwitch280(BMSwitchAccountCallBackListener listener) {
        // Passes the listener straight to BmNews280Manange without checking the plugin or the
        // static context first.
        BmNews280Manange.switchAccountInit(listener);
    }

}
