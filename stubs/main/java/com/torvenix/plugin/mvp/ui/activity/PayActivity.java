/*
 * Stand-in for the plug-in's pay screen (a billing service is not rebuilt). It shows the order of
 * the "bmpay" bundle and a pay button that answers unpaid (code -1): only a test's own call to
 * answerPaid makes it answer paid (code 0). Back cancels (-400). Each result goes to the pay
 * listener as status 512; paid and unpaid are broadcast as ACTION_PAY_SUCCESS / ACTION_PAY_ERROR.
 */
package com.torvenix.plugin.mvp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.sdk.BroadcastHelper;
import com.torvenix.sdk.CallbackListener;

public class PayActivity extends Activity {

    private static final int STATUS_PAY = 512;
    private static boolean paid;

    private String orderNo;

    /** For tests only: whether the pay button answers paid. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle order = getIntent().getBundleExtra("bmpay");
        orderNo = order.getString("gameOrderNo");
        long fen = order.getLong("totalAmount");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        text(root, "商品：" + order.getString("productName"));
        text(root, "金额：" + String.format("%d.%02d", fen / 100, fen % 100) + "元");
        text(root, "订单号：" + orderNo);
        Button pay = new Button(this);
        pay.setTag("pay");
        pay.setText("支付");
        pay.setOnClickListener(v -> {
            if (paid) {
                finishWith(0, "支付成功", CallbackListener.ACTION_PAY_SUCCESS);
            } else {
                finishWith(-1, "支付未完成", CallbackListener.ACTION_PAY_ERROR);
            }
        });
        root.addView(pay);
        setContentView(root);
    }

    private void text(LinearLayout root, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        root.addView(view);
    }

    @Override
    public void onBackPressed() {
        finishWith(-400, "支付已取消", null);
    }

    private void finishWith(int code, String message, String action) {
        BmNewsManange.sendPayResult(new BaseEntity<Object>(STATUS_PAY, new BmPayEntity(code, orderNo, message)));
        if (action != null) {
            BroadcastHelper.getInstance(this).sendBroadcast(new Intent(action)
                    .putExtra("code", code).putExtra("message", message).putExtra("orderNo", orderNo));
        }
        finish();
    }
}
