package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the Alipay SDK's PayTask (not the SDK itself): no cashier, no payment. payV2
 * answers as a user who did not pay (resultStatus 6001, memo 用户取消) unless a test has called
 * setPaidForTest(true). Then it does what Alipay's servers would after a payment: it POSTs
 * out_trade_no and trade_status=TRADE_SUCCESS to the order's notify_url, and answers 9000 with
 * result {"out_trade_no":"<no>","trade_status":"TRADE_SUCCESS"}. Like the SDK, payV2 blocks:
 * call it off the main thread.
 */
public class PayTask {

    private static volatile boolean paidForTest;

    /**
     * The activity is ignored, so no cashier screen ever opens; the SDK's PayTask uses it to start
     * Alipay's cashier.
     */
    public PayTask(Activity activity) {
    }

    /** Tests only: true makes every later payV2 pay; false (the default) makes it cancel. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (!paidForTest)
            return result("6001", "", "用户取消");
        Map<String, String> order = parse(orderInfo);
        String tradeNo = order.get("out_trade_no");
        String notifyUrl = order.get("notify_url");
        if (tradeNo == null || notifyUrl == null)
            return result("4000", "", "订单支付失败");
        Request request = new Request.Builder().url(notifyUrl)
                .post(new FormBody.Builder().add("out_trade_no", tradeNo).add("trade_status", "TRADE_SUCCESS").build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful())
                return result("4000", "", "订单支付失败");
        } catch (IOException e) {
            return result("6002", "", "网络连接出错");
        }
        // The result is plain JSON, without the alipay_trade_app_pay_response wrapper and the sign
        // that the SDK's result carries.
        return result("9000", "{\"out_trade_no\":" + JSONObject.quote(tradeNo) + ",\"trade_status\":\"TRADE_SUCCESS\"}", "");
    }

    /** Splits an a=b&c=d order string; values are URL-decoded. */
    private static Map<String, String> parse(String orderInfo) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            try {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static Map<String, String> result(String status, String result, String memo) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("resultStatus", status);
        map.put("result", result);
        map.put("memo", memo);
        return map;
    }
}
