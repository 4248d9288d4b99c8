/*
 * Drives the membership charge screen: it builds the views, requests the member level list and the
 * payment method list, and turns the user's two selections into a signed payment order. Each
 * request is a multipart form queued on NetTaskManager along with a pair of message codes, and the
 * replies come back through ChargeHandler, which hides the wait dialog and hands the payload to a
 * parse method. A payment reply goes to AliPayThread, whose results lead to checkPay querying the
 * payment log; praseCharge may then open PlayActivity for the course video passed in the starting
 * intent. All screen state lives in public fields of ChargeActivity, which this presenter reads
 * and writes.
 */
package com.beldavia.android.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.model.PayItem;
import com.beldavia.android.model.PayMemtItem;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.AliPostNetTask;
import com.beldavia.android.net.NetTask.ItemPostNetTask;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.thread.AliPayThread;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.adapter.PayItemAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargePresenter implements Presenter {

    public ChargeHandler mChargeHandler;
    public ChargeActivity mChargeActivity;

    public ChargePresenter(ChargeActivity mActivity){
        this.mChargeActivity = mActivity;
        // A Handler built with the no-argument constructor is bound to the looper of the thread
        // that runs this constructor, so replies are handled on that thread.
        mChargeHandler = new ChargeHandler(mChargeActivity);
    }

    @Override
    public void initView() {
        // Every findViewById below depends on this layout being set first.
        mChargeActivity.setContentView(R.layout.activity_charge);
        ViewUtils.setTitle(mChargeActivity.mActionBar, mChargeActivity.getString(R.string.charge_docharge));
        mChargeActivity.mChargeValue = (TextView) mChargeActivity.findViewById(R.id.cast_value);
        mChargeActivity.mLinearLayout = (LinearLayout) mChargeActivity.findViewById(R.id.paychannels);
        mChargeActivity.btnCharge = (TextView) mChargeActivity.findViewById(R.id.docharge);
        mChargeActivity.btnCharge.setOnClickListener(mChargeActivity.mDoCharge);
        mChargeActivity.detial = (TextView) mChargeActivity.findViewById(R.id.cast_detial);
        ListView levels = (ListView) mChargeActivity.findViewById(R.id.paylevels);
        // The adapter is given the activity's own mPayItems list, so items that praseViplist
        // appends appear once notifyDataSetChanged is called.
        mChargeActivity.mPayItemAdapter = new PayItemAdapter(mChargeActivity, mChargeActivity.mPayItems);
        levels.setAdapter(mChargeActivity.mPayItemAdapter);
        levels.setOnItemClickListener(mChargeActivity.payItemClick);
        // mCourseVideo stays null unless the activity was started with a "video" extra;
        // praseCharge only opens the player when it is set.
        if(mChargeActivity.getIntent().hasExtra("video")){
            mChargeActivity.mCourseVideo = mChargeActivity.getIntent().getParcelableExtra("video");
        }

    }

    @Override
    public void Create() {

        // initView must run before the requests, because their replies write into the views and
        // the adapter it creates.
        initView();

        getPaymemtList();

        getPayList();

    }

    @Override
    public void Start() {

    }

    @Override
    public void Stop() {

    }

    @Override
    public void Resume() {

    }

    @Override
    public void Pause() {

    }

    @Override
    public void Destroy() {

    }

    /**
     * The handler is static and holds the activity only weakly, so pending messages do not keep a
     * finished activity alive.
     */
    public static class ChargeHandler extends Handler {
        WeakReference<ChargeActivity> mActivity;

        ChargeHandler(ChargeActivity theActivity) {
            mActivity = new WeakReference(theActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChargeActivity theActivity = mActivity.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (theActivity == null) return;
            Intent mIntent = new Intent();
            NetObject mObject;
            switch (msg.what) {
                // 1000 and 1001 are the codes given by getPayList, and 1002 and 1003 those given
                // by getPaymemtList; the parse cases treat msg.obj as the JSON reply string.
                case 1000:
                    theActivity.mChargePresenter.praseViplist((String) msg.obj);
                    theActivity.waitDialog.hide();
                    break;
                case 1001:
                    theActivity.waitDialog.hide();
                    break;
                case 1002:
                    theActivity.mChargePresenter.prasePaylist((String) msg.obj);
                    theActivity.waitDialog.hide();
                    break;
                case 1003:
                    theActivity.waitDialog.hide();
                    break;
                // The wait dialog stays up here because doAlipay continues the flow; one of the
                // later cases hides it.
                case 1004:
                    theActivity.mChargePresenter.doAlipay((String) msg.obj);
                    break;
                case 1005:
                    ViewUtils.showMessage(theActivity,AppUtils.getfailmessage((String) msg.obj));
                    theActivity.waitDialog.hide();
                    break;
                case 1006:
                    theActivity.waitDialog.hide();
                    theActivity.mChargePresenter.praseCharge((String) msg.obj);
                    break;
                case 1007:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity,theActivity.getString(R.string.charge_docharge_fail));
                    break;
                // These cases show msg.obj as message text; only 9000 goes on to checkPay with its
                // payload.
                case 4000:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case 6001:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity,(String) msg.obj);
                    break;
                case 6002:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case 6004:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case 8000:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case 9000:
                    theActivity.waitDialog.hide();
                    theActivity.mChargePresenter.checkPay((String) msg.obj);
                    break;
                // 1110 and 1111 are the codes from getCourseHis, whose task delivers a NetObject
                // that carries both the reply text and the CourseVideo it was given.
                case 1110:
                    theActivity.waitDialog.hide();
                    mObject = (NetObject) msg.obj;

                    theActivity.mChargePresenter.praseCurrent(mObject.result,(CourseVideo)mObject.item);
                    break;
                // Here the video starts without reading a stored position.
                case 1111:
                    theActivity.waitDialog.hide();
                    mObject = (NetObject) msg.obj;
                    theActivity.mChargePresenter.startVideo((CourseVideo)mObject.item);
                    break;
                case 1112:
                    theActivity.waitDialog.hide();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Looks up the saved playback history for one course, then opens the video through the 1110 or
     * 1111 case. The parms list mirrors the form fields in the same order, so the sign is computed
     * over exactly the fields sent, except sign itself; the single time string feeds both
     * timestamp entries, which keeps them identical.
     */
    public void getCourseHis(CourseVideo item){
        String time = AppUtils.getDateAndTime();
        ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
        String url = NetUtils.getInstance().praseUrl("/api/v1/CourseHistory");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "get.course.history.item");
        parms.add(new NameValuePair("method", "get.course.history.item"));
        builder.addFormDataPart("appkey", "YOUR_APP_KEY");
        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
        builder.addFormDataPart("course_id", item.mCourseId);
        parms.add(new NameValuePair("course_id", item.mCourseId));
        builder.addFormDataPart("sign", AppUtils.getSign(parms));
        RequestBody postBody = builder.build();
        // Unlike PostNetTask, this task also gets the item, so it can be returned inside the
        // NetObject.
        ItemPostNetTask mNetTask = new ItemPostNetTask(url, mChargeHandler,1110,1111,mChargeActivity,postBody,"",item);
        mChargeActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mNetTask);
    }

    /**
     * 获取会员等级列表
     */
    private void getPayList(){
        // Same signed-form pattern as getCourseHis, without extra fields; the reply is handled by
        // praseViplist through code 1000.
        String time = AppUtils.getDateAndTime();
        ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
        String url = NetUtils.getInstance().praseUrl("/api/v1/UserLevel");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "get.userlevel.list");
        parms.add(new NameValuePair("method", "get.userlevel.list"));
        builder.addFormDataPart("appkey", "YOUR_APP_KEY");
        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
        builder.addFormDataPart("sign", AppUtils.getSign(parms));
        RequestBody postBody = builder.build();
        PostNetTask mNetTask = new PostNetTask(url, mChargeHandler,1000,1001,mChargeActivity,postBody,"");
        mChargeActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mNetTask);
    }

    /**
     * Called from the 9000 case with the payment result string, and asks the payment log for the
     * order it names; the reply reaches praseCharge through code 1006.
     */
    private void checkPay(String info){
        try {
            JSONObject jo = new JSONObject(info);
            // getString throws if out_trade_no is missing; the catch below then sends nothing, and
            // the dialog was already hidden by the 9000 case.
            String orderid = jo.getString("out_trade_no");
            String time = AppUtils.getDateAndTime();
            ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
            String url = NetUtils.getInstance().praseUrl("/api/v1/PaymentLog");
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("method", "get.payment.log.item");
            parms.add(new NameValuePair("method", "get.payment.log.item"));
            builder.addFormDataPart("appkey", "YOUR_APP_KEY");
            parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
            builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
            parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
            builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
            parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
            builder.addFormDataPart("payment_no", orderid);
            parms.add(new NameValuePair("payment_no", orderid));
            builder.addFormDataPart("sign", AppUtils.getSign(parms));
            RequestBody postBody = builder.build();
            PostNetTask mNetTask = new PostNetTask(url, mChargeHandler, 1006, 1007, mChargeActivity, postBody, "");
            mChargeActivity.waitDialog.show();
            NetTaskManager.getInstance().addNetTask(mNetTask);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 获取付款方式列表
     */
    private void getPaymemtList(){
        // Same signed-form pattern; the reply reaches prasePaylist through code 1002.
        String time = AppUtils.getDateAndTime();
        ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
        String url = NetUtils.getInstance().praseUrl("/api/v1/Payment");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "get.payment.list");
        parms.add(new NameValuePair("method", "get.payment.list"));
        builder.addFormDataPart("appkey", "YOUR_APP_KEY");
        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
        builder.addFormDataPart("sign", AppUtils.getSign(parms));
        RequestBody postBody = builder.build();
        PostNetTask mNetTask = new PostNetTask(url, mChargeHandler,1002,1003,mChargeActivity,postBody,"");
        mChargeActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mNetTask);
    }

    /**
     * 执行支付
     */
    public void doPay(){
        // Without both a payment method and a level selected, nothing is sent and no message is
        // shown.
        if(mChargeActivity.mSelectPayMemtItem == null){
            return;
        }
        if(mChargeActivity.mSelectPayItem == null){
            return;
        }
        String time = AppUtils.getDateAndTime();
        ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
        String url = NetUtils.getInstance().praseUrl("/api/v1/Payment");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "order.payment.pay");
        parms.add(new NameValuePair("method", "order.payment.pay"));
        builder.addFormDataPart("appkey", "YOUR_APP_KEY");
        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
        // The order is described by the selected method's code and the selected level's id;
        // request_type is included in both the form and the signed list.
        builder.addFormDataPart("to_payment", mChargeActivity.mSelectPayMemtItem.code);
        parms.add(new NameValuePair("to_payment", mChargeActivity.mSelectPayMemtItem.code));
        builder.addFormDataPart("level_id", mChargeActivity.mSelectPayItem.user_level_id);
        parms.add(new NameValuePair("level_id", mChargeActivity.mSelectPayItem.user_level_id));
        builder.addFormDataPart("request_type", "app");
        parms.add(new NameValuePair("request_type", "app"));
        builder.addFormDataPart("sign", AppUtils.getSign(parms));
        RequestBody postBody = builder.build();
        // The 1004 reply body is handed unchanged to doAlipay, and 1005 shows a failure message
        // derived from it.
        AliPostNetTask mNetTask = new AliPostNetTask(url, mChargeHandler, 1004, 1005, mChargeActivity, postBody, "");
        mChargeActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mNetTask);

    }

    /**
     * 开始支付宝
     * @param info
     */
    public void doAlipay(String info){
        // The thread gets the same handler, so its results land in the switch above; the dialog
        // shown by doPay is still up while it runs.
        AliPayThread mAliPayThread = new AliPayThread(mChargeHandler,info,mChargeActivity);
        mAliPayThread.start();

    }

    /**
     * 添加付款控件
     * @param mitem
     */
    public void addPayView(PayMemtItem mitem){
        // Each call appends one row to mLinearLayout, so call order fixes the child order that
        // clickPayMemt relies on.
        LayoutInflater mLayoutInflater = (LayoutInflater) mChargeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mLayoutInflater.inflate(R.layout.item_paychallen,null);
        ImageView imageView = (ImageView) mView.findViewById(R.id.pay_img);
        TextView title = (TextView) mView.findViewById(R.id.pay_title);
        title.setText(mitem.name);
        // The icon is chosen by comparing the display name with localized strings; any other name
        // leaves the layout's default image.
        if(mitem.name.equals(mChargeActivity.getString(R.string.charge_alipay))){
            imageView.setImageResource(R.drawable.alipay);
        }else if(mitem.name.equals(mChargeActivity.getString(R.string.charge_wxpaypay))){
            imageView.setImageResource(R.drawable.weixin);
        }
        ImageView select = (ImageView) mView.findViewById(R.id.item_selecticon);
        // The tag carries the item so clickPayMemt can recover it from the clicked view.
        mView.setTag(mitem);
        if(mitem.select){
            select.setImageResource(R.drawable.shape_circle_s);
        }else {
            select.setImageResource(R.drawable.shape_circle);
        }

        mView.setOnClickListener(mChargeActivity.mPaymentSelect);
        mChargeActivity.mLinearLayout.addView(mView);
    }

    /**
     * 选中价格
     * @param position
     */
    public void clickItem(int position){
        // Clears every flag and sets only the one at position; with three items and position 2,
        // items 0 and 1 end unselected, item 2 becomes mSelectPayItem and its amount is shown
        // followed by the yuan sign. A position outside the list clears all flags but leaves
        // mSelectPayItem unchanged.
        for(int i = 0; i < mChargeActivity.mPayItems.size();i ++){
            mChargeActivity.mPayItems.get(i).select = false;
            if(i == position){
                mChargeActivity.mSelectPayItem = mChargeActivity.mPayItems.get(i);
                mChargeActivity.mPayItems.get(i).select = true;
                mChargeActivity.mChargeValue.setText(mChargeActivity.mPayItems.get(i).amount + "元");
            }
        }
        // The list rows read the select flags, so they redraw only after this call.
        mChargeActivity.mPayItemAdapter.notifyDataSetChanged();
    }

    /**
     * 选中支付方式
     * @param mView
     */
    public void clickPayMemt(View mView){
        // The clicked row's tag becomes the new selection before the loop repaints the marks.
        PayMemtItem mitem = (PayMemtItem)mView.getTag();
        mChargeActivity.mSelectPayMemtItem = mitem;
        for(int i = 0; i < mChargeActivity.mPayMemtItems.size(); i ++){
            // Child i is assumed to be the row for item i, which holds because prasePaylist adds
            // each item to the list and its row in the same order.
            ImageView select = (ImageView) mChargeActivity.mLinearLayout.getChildAt(i).findViewById(R.id.item_selecticon);
            mChargeActivity.mPayMemtItems.get(i).select = false;
            // Matching is by payment_id, so items sharing an id would all be marked.
            if(mChargeActivity.mPayMemtItems.get(i).payment_id.equals(mitem.payment_id)){
                mChargeActivity.mPayMemtItems.get(i).select = true;
            }
            if(mChargeActivity.mPayMemtItems.get(i).select){
                select.setImageResource(R.drawable.shape_circle_s);
            }else {
                select.setImageResource(R.drawable.shape_circle);
            }
        }
    }

    /**
     * 解析支付列表信息
     * @param info
     */
    public void praseViplist(String info){
        // Fills mPayItems from the "data" array of the level list reply and selects the first
        // level by default.
        JSONObject jo;
        try {
            jo = new JSONObject(info);
            JSONArray ja = jo.getJSONArray("data");
            // Items are appended without clearing, so a second reply would add duplicates.
            for(int i = 0; i < ja.length(); i ++){
                JSONObject jo1 = ja.getJSONObject(i);
                PayItem mitem = new PayItem();
                // A missing key throws and ends the parse; items already added stay in the list.
                mitem.name = jo1.getString("name");
                mitem.amount = jo1.getString("amount");
                mitem.user_level_id = jo1.getString("user_level_id");
                mitem.days = jo1.getString("days");
                mitem.icon = jo1.getString("icon");
                mitem.sort = jo1.getString("sort");
                mitem.status = jo1.getInt("status");
                mChargeActivity.mPayItems.add(mitem);
            }
            // With an empty array nothing is selected, and doPay then returns early.
            if(mChargeActivity.mPayItems.size() > 0){
                mChargeActivity.mSelectPayItem = mChargeActivity.mPayItems.get(0);
                mChargeActivity.mSelectPayItem.select = true;
                mChargeActivity.detial.setText(mChargeActivity.mSelectPayItem.name);
                // This sets the bare amount, whereas clickItem appends the yuan sign.
                mChargeActivity.mChargeValue.setText(mChargeActivity.mSelectPayItem.amount);
            }
            mChargeActivity.mPayItemAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析支付方式信息
     * @param info
     */
    public void prasePaylist(String info){
        // Builds PayMemtItem entries from the "data" array of the payment method reply and adds a
        // selectable row for each.
        JSONObject jo;
        try {
            jo = new JSONObject(info);
            JSONArray ja = jo.getJSONArray("data");
            for(int i = 0; i < ja.length() - 1; i ++){
                JSONObject jo1 = ja.getJSONObject(i);
                PayMemtItem mitem = new PayMemtItem();
                mitem.name = jo1.getString("name");
                mitem.code = jo1.getString("code");
                mitem.payment_id = jo1.getString("payment_id");
                mitem.image = jo1.getString("image");
                mitem.sort = jo1.getString("sort");
                mitem.status = jo1.getInt("status");
                mChargeActivity.mPayMemtItems.add(mitem);
                // The first parsed method becomes the default selection, and its flag is set
                // before addPayView so its row is drawn as selected.
                if(i == 0){
                    mChargeActivity.mSelectPayMemtItem = mitem;
                    mChargeActivity.mSelectPayMemtItem.select = true;
                }
                addPayView(mitem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析支付
     * @param info
     */
    public void praseCharge(String info){
        // Reads data.status from the payment log reply; 1 counts as paid and any other value shows
        // the failure message.
        JSONObject jo;
        try {
            jo = new JSONObject(info);
            JSONObject jo1 = jo.getJSONObject("data");
            int status = jo1.getInt("status");
            if(status == 1) {
                if (mChargeActivity.mCourseVideo != null) {
                    // finish only schedules the activity to close, so the startActivity call
                    // inside startVideo still runs from it.
                    mChargeActivity.finish();
                    startVideo(mChargeActivity.mCourseVideo);
                }

            }else {
                ViewUtils.showMessage(mChargeActivity, mChargeActivity.getString(R.string.charge_docharge_fail));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the saved position and total length from the history reply into the video and opens
     * the player.
     */
    public void praseCurrent(String info,CourseVideo mCourseVideo){
        JSONObject jo;
        try {
            jo = new JSONObject(info);
            JSONObject jo1 = jo.getJSONObject("data");
            mCourseVideo.lastDuring = jo1.getLong("duration");
            mCourseVideo.totalDuring = jo1.getLong("total_duration");
            startVideo(mCourseVideo);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the reply cannot be parsed the video still opens, using whatever lastDuring it
            // already held.
            startVideo(mCourseVideo);
        }
    }

    /**
     * Passes the video's details to PlayActivity as extras, marked with the auth play type.
     */
    public void startVideo(CourseVideo mCourseVideo){
        Intent mIntent = new Intent(mChargeActivity,PlayActivity.class);
        mIntent.putExtra("type", PlayActivity.EVENT_PLAY_TYPE_AUTH);
        mIntent.putExtra("id", mCourseVideo.mCourseId);
        mIntent.putExtra("image",mCourseVideo.mImage);
        mIntent.putExtra("speaker",mCourseVideo.speaker);
        mIntent.putExtra("title",mCourseVideo.mTitle);
        mIntent.putExtra("viewcount",mCourseVideo.mPageView);
        mIntent.putExtra("prisecount",mCourseVideo.praise);
        mIntent.putExtra("des",mCourseVideo.des);
        mIntent.putExtra("hasprise", mCourseVideo.prised);
        mIntent.putExtra("hascollect",mCourseVideo.collected);
        // lastDuring is multiplied by 1000, so a stored 90 is sent as 90000.
        mIntent.putExtra("current",mCourseVideo.lastDuring * 1000L);
        mChargeActivity.startActivity(mIntent);

    }
}
