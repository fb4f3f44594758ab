/*
 * Shows a full-screen, non-cancelable update prompt whose layout and background drawable come from
 * AssetLoader. The version label and the HTML update notes are filled from the DownloadBean
 * singleton. Each button dismisses the dialog and reports true (confirm) or false (cancel) through
 * the Callback. The content size and the title's line break depend on whether the display is wider
 * than it is tall.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UpdateDialog extends Dialog {

    public UpdateDialog(@NonNull Context context, Callback<Boolean> callback) {
        super(context);
        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window=getWindow();
        // Only the inflated layout's own background is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The cast means the context must be an Activity; any other Context throws
        // ClassCastException.
        Activity activity = ((Activity)context);
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams params=window.getAttributes();
        params.gravity=Gravity.CENTER;
        // The window is sized to the full default display, so the dialog covers the screen.
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        width = d.getWidth();
        height = d.getHeight();
        Log.i("com.torvenix.bm",width+"::"+height);
        params.width = width;
        params.height = height;
        window.setAttributes(params);
        listener=callback;
        rootView= AssetLoader.getInstance(context).inflateLayout("bm_host_dialog_updata.xml");
        Drawable bgDrawable=AssetLoader.getInstance(context).loadDrawable("bm_host_joke_dialog_bg.xml");
        if(bgDrawable!=null){
            rootView.setBackground(bgDrawable);
        }
        // Neither Back nor outside touches close it, so only the two buttons end the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(rootView);
        // Views are looked up by tag in the inflated asset layout, so these tag strings must match
        // the layout file exactly.
        titleView = (TextView)AssetLoader.getInstance(getContext()).findViewByTag(rootView,"joke_host_title");
        cancelButton = (TextView)AssetLoader.getInstance(getContext()).findViewByTag(rootView,"joke_host_cacel");
        confirmButton = (TextView)AssetLoader.getInstance(getContext()).findViewByTag(rootView,"joke_host_confirm");
        contentView = (TextView)AssetLoader.getInstance(getContext()).findViewByTag(rootView,"joke_host_content");
        versionView = (TextView)AssetLoader.getInstance(getContext()).findViewByTag(rootView,"joke_host_version");
        cancelButton.setText("下次再说");
        // In landscape the content area is half the width by a third of the height, e.g. 1920x1080
        // gives 960x360. In portrait it is four fifths of the width by a quarter of the height,
        // e.g. 1080x1920 gives 1080/5*4=864 by 480.
        if(width>height) {
            contentView.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height / 3));
        }else{
            contentView.setLayoutParams(new LinearLayout.LayoutParams(width / 5 * 4, height / 4));
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs; with a null listener the
                // button just closes it.
                dismiss();
                if(listener!=null){
                    listener.onResult(true);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener!=null){
                    listener.onResult(false);
                }
            }
        });

        if(width>height){
            titleView.setText("八门神器SDK服务更新提醒");
        } else {
            // The portrait title carries a line break to fit the narrower width.
            titleView.setText("八门神器SDK服务更新\n提醒");
        }
        // Version text is shown only when remark is non-empty, prefixed with "V", e.g. "1.2"
        // becomes "V1.2". Otherwise the layout's own text stays.
        if(!TextUtils.isEmpty(DownloadBean.getInstance().remark)){
            String version="V"+DownloadBean.getInstance().remark;
            versionView.setText(version);
        }
        if(!TextUtils.isEmpty(DownloadBean.getInstance().updateContent)){
            // updateContent is rendered as HTML markup.
            contentView.setText(Html.fromHtml(DownloadBean.getInstance().updateContent));
        }else{
            contentView.setText("");
        }
    }

    /**
     * The display size in pixels, read once in the constructor.
     */
    private int width,height;
    private Callback<Boolean> listener;
    private View rootView;
    private TextView cancelButton;
    private TextView titleView;
    private TextView confirmButton;
    private TextView contentView;
    private TextView versionView;
}
