/*
 * Drives the registration screen: it binds the activity's widgets and listeners, switches focus
 * and password-visibility styling, and runs a chain of form-encoded POST requests whose results
 * come back as messages on RegisterHandler. Registering runs checkUser first, then verCode on
 * 1007, then doRegister on 1005. On 1000 it stores the returned user and token, sends the
 * updata_my broadcast and returns to the current activity. Each failure code hides the wait dialog
 * and shows a message. getCode is a separate request; its success starts a 60-second countdown
 * driven by delayed 1004 messages. Widgets, countdown seconds and visibility flags all live on the
 * activity, so initView must run before any other method here.
 */
package com.beldavia.android.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.utils.AppActivityManager;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.activity.RegisterActivity;

import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPresenter implements Presenter{
    /**
     * The screen this presenter drives; every widget and flag read or written here is a field on
     * it.
     */
    public RegisterActivity mRegisterActivity;

    /**
     * Receives both network results and countdown ticks; built in the constructor so it exists
     * before any request is queued.
     */
    public RegisterPresenter.RegisterHandler mRegisterHandler;

    public RegisterPresenter(RegisterActivity mActivity) {
        mRegisterActivity = mActivity;
        // The handler keeps only a weak reference to the activity, so messages still queued on it
        // do not hold the screen strongly.
        mRegisterHandler = new RegisterPresenter.RegisterHandler(mActivity);

    }

    @Override
    public void initView() {
        // The layout must be set before the findViewById calls below, or they find no views.
        mRegisterActivity.setContentView(R.layout.activity_register);
        ViewUtils.setTitle(mRegisterActivity.mActionBar, mRegisterActivity.getString(R.string.head_title_register));

        mRegisterActivity.phoneNumber = (EditText) mRegisterActivity.findViewById(R.id.phone_text);
        mRegisterActivity.passWord = (EditText) mRegisterActivity.findViewById(R.id.password_text);
        mRegisterActivity.code = (EditText) mRegisterActivity.findViewById(R.id.code_text);
        mRegisterActivity.passWordConfirm = (EditText) mRegisterActivity.findViewById(R.id.password_confirm_text);

        mRegisterActivity.phoneNumberIcon = (ImageView) mRegisterActivity.findViewById(R.id.phone_icon);
        mRegisterActivity.passWordIcon = (ImageView) mRegisterActivity.findViewById(R.id.password_icon);
        mRegisterActivity.passWordConfirmIcon = (ImageView) mRegisterActivity.findViewById(R.id.password_confirm_icon);
        mRegisterActivity.showPassword = (ImageView) mRegisterActivity.findViewById(R.id.password_show_icon);
        mRegisterActivity.showPasswordConfirm = (ImageView) mRegisterActivity.findViewById(R.id.password_confirm_show_icon);

        mRegisterActivity.phoneLayer = (RelativeLayout) mRegisterActivity.findViewById(R.id.phone_number);
        mRegisterActivity.passwordLayer = (RelativeLayout) mRegisterActivity.findViewById(R.id.password_number);
        mRegisterActivity.passwordConfirmLayer = (RelativeLayout) mRegisterActivity.findViewById(R.id.password_confirm_number);
        mRegisterActivity.codeLayer = (RelativeLayout) mRegisterActivity.findViewById(R.id.code_number);

        mRegisterActivity.btnGetCode = (TextView) mRegisterActivity.findViewById(R.id.code_get_btn);
        mRegisterActivity.btnRegister = (TextView) mRegisterActivity.findViewById(R.id.register_btn);

        // The listener objects are fields on the activity; only the binding happens here.
        mRegisterActivity.phoneNumber.setOnFocusChangeListener(mRegisterActivity.phoneNumberChange);
        mRegisterActivity.passWord.setOnFocusChangeListener(mRegisterActivity.passwardChange);
        mRegisterActivity.passWordConfirm.setOnFocusChangeListener(mRegisterActivity.passwardConfirmChange);

        mRegisterActivity.showPassword.setOnClickListener(mRegisterActivity.showPasswordListener);
        mRegisterActivity.showPasswordConfirm.setOnClickListener(mRegisterActivity.showPasswordConfirmListener);

        mRegisterActivity.btnGetCode.setOnClickListener(mRegisterActivity.getCodeListener);
        mRegisterActivity.btnRegister.setOnClickListener(mRegisterActivity.registerListener);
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
        // Cancels a pending countdown tick so updataTime stops rescheduling itself once the screen
        // is gone; other message codes are not removed.
        mRegisterHandler.removeMessages(1004);
    }

    @Override
    public void Create() {
        // All setup happens here; the other lifecycle hooks are empty.
        initView();
    }

    /**
     * the process of the passawrd edit change
     * @param iselect
     */
    public void passwordChange(boolean iselect) {

        // Focused state uses the highlighted icon with the shape_login_bgs background, and
        // unfocused restores the default icon and shape_login_bg; phoneChange and
        // passwordConfirmChange follow the same pattern for their own views.
        if (iselect) {
            mRegisterActivity.passWordIcon.setImageResource(R.drawable.password_hl2x);
            mRegisterActivity.passwordLayer.setBackgroundResource(R.drawable.shape_login_bgs);
        } else {
            mRegisterActivity.passWordIcon.setImageResource(R.drawable.password_mor2x);
            mRegisterActivity.passwordLayer.setBackgroundResource(R.drawable.shape_login_bg);
        }

    }

    /**
     * the process of the phone number change
     * @param iselect
     */
    public void phoneChange(boolean iselect) {
        if (iselect) {
            mRegisterActivity.phoneNumberIcon.setImageResource(R.drawable.phone_hl2x);
            mRegisterActivity.phoneLayer.setBackgroundResource(R.drawable.shape_login_bgs);
        } else {
            mRegisterActivity.phoneNumberIcon.setImageResource(R.drawable.phone_mor2x);
            mRegisterActivity.phoneLayer.setBackgroundResource(R.drawable.shape_login_bg);
        }
    }

    /**
     * the process of the second passawrd edit change
     * @param iselect
     */
    public void passwordConfirmChange(boolean iselect) {
        if (iselect) {
            mRegisterActivity.passWordConfirmIcon.setImageResource(R.drawable.password_hl2x);
            mRegisterActivity.passwordConfirmLayer.setBackgroundResource(R.drawable.shape_login_bgs);
        } else {
            mRegisterActivity.passWordConfirmIcon.setImageResource(R.drawable.password_mor2x);
            mRegisterActivity.passwordConfirmLayer.setBackgroundResource(R.drawable.shape_login_bg);
        }
    }

    /**
     * the process of the passowrd show change
     */
    public void showPassword() {
        // showPassowrd holds the current state; each call flips it and swaps the input type and
        // the eye icon together, so flag, field and icon stay in step.
        if (!mRegisterActivity.showPassowrd) {
            mRegisterActivity.showPassowrd = true;
            mRegisterActivity.passWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mRegisterActivity.showPassword.setImageResource(R.drawable.showt2x);
        } else {
            mRegisterActivity.showPassowrd = false;
            mRegisterActivity.passWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mRegisterActivity.showPassword.setImageResource(R.drawable.showf2x);
        }
    }

    /**
     * the process of the second password show change
     */
    public void showPasswordConfirm() {
        // Same toggle as showPassword, but with its own showPassowrdConfirm flag so the two fields
        // switch independently.
        if (!mRegisterActivity.showPassowrdConfirm) {
            mRegisterActivity.showPassowrdConfirm = true;
            mRegisterActivity.passWordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mRegisterActivity.showPasswordConfirm.setImageResource(R.drawable.showt2x);
        } else {
            mRegisterActivity.showPassowrdConfirm = false;
            mRegisterActivity.passWordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mRegisterActivity.showPasswordConfirm.setImageResource(R.drawable.showf2x);
        }
    }

    /**
     * start check user phone number
     */
    public void startRegister() {
        // Registration is not submitted here; it starts the checkUser, verCode, doRegister chain,
        // each later step launched by the handler on the previous step's success code.
        checkUser();
    }

    /**
     * save the entered account and start the register net task
     */
    public void doRegister() {

        // save phone number; the password is not kept
        SharedPreferences sharedPre = mRegisterActivity.getSharedPreferences("login_info", Context.MODE_PRIVATE);

        // The phone number is written before the request is sent, so it stays stored even if
        // registration fails; any stored password is removed.
        SharedPreferences.Editor e = sharedPre.edit();
        e.putString("username", mRegisterActivity.phoneNumber.getText().toString());
        e.remove("password");
        // commit writes synchronously, so the value is saved before the network task is queued.
        e.commit();

        // Same endpoint as checkUser; the method form field selects the server operation.
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/User");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "add.user.item");
        builder.addFormDataPart("username", mRegisterActivity.phoneNumber.getText().toString());
        builder.addFormDataPart("code", mRegisterActivity.code.getText().toString());
        builder.addFormDataPart("password", mRegisterActivity.passWord.getText().toString());
        // Both password fields are sent exactly as typed, with no local comparison.
        builder.addFormDataPart("password_confirm", mRegisterActivity.passWordConfirm.getText().toString());

        RequestBody formBody = builder.build();

        // 1000 and 1001 are the success and failure codes this task posts to mRegisterHandler.
        PostNetTask mPostNetTask = new PostNetTask(urlString, mRegisterHandler, 1000, 1001,
                mRegisterActivity, formBody, "");
        // Hidden again by the 1000 or 1001 branch of the handler.
        mRegisterActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);


    }

    /**
     * request a verification sms for the entered phone number
     */
    public void getCode() {

        String urlString = NetUtils.getInstance().praseUrl("/api/v1/Verification");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "send.verification.sms");
        builder.addFormDataPart("mobile", mRegisterActivity.phoneNumber.getText().toString());
        builder.addFormDataPart("type", "1");

        RequestBody formBody = builder.build();

        // 1002 on success starts the countdown; 1003 shows a fixed failure text rather than the
        // server's message.
        PostNetTask mPostNetTask = new PostNetTask(urlString, mRegisterHandler, 1002, 1003,
                mRegisterActivity, formBody, "");
        // Hidden again in both the 1002 and 1003 branches.
        mRegisterActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);


    }

    /**
     * check the user name, when the server returned data is correct, continue to verify the code
     */
    public void checkUser() {

        String urlString = NetUtils.getInstance().praseUrl("/api/v1/User");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "check.user.username");
        builder.addFormDataPart("username", mRegisterActivity.phoneNumber.getText().toString());

        RequestBody formBody = builder.build();

        // 1007 leads straight to verCode; 1008 ends the chain and shows the server's message.
        PostNetTask mPostNetTask = new PostNetTask(urlString, mRegisterHandler, 1007, 1008,
                mRegisterActivity, formBody, "");

        NetTaskManager.getInstance().addNetTask(mPostNetTask);


    }

    /**
     * verify the sms code, when the server returned data is correct, continue to start Register
     */
    public void verCode() {

        String urlString = NetUtils.getInstance().praseUrl("/api/v1/Verification");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("method", "ver.verification.sms");
        builder.addFormDataPart("mobile", mRegisterActivity.phoneNumber.getText().toString());
        builder.addFormDataPart("code", mRegisterActivity.code.getText().toString());

        RequestBody formBody = builder.build();

        // 1005 leads to doRegister; 1006 ends the chain and shows the server's message.
        PostNetTask mPostNetTask = new PostNetTask(urlString, mRegisterHandler, 1005, 1006,
                mRegisterActivity, formBody, "");
        NetTaskManager.getInstance().addNetTask(mPostNetTask);

    }


    /**
     * Static, so it keeps no hidden reference to the presenter; it reaches the presenter through
     * the activity's mRegisterPresenter field.
     */
    public static class RegisterHandler extends Handler {

        WeakReference<RegisterActivity> mActivity;

        RegisterHandler(RegisterActivity activity) {
            mActivity = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity theActivity = mActivity.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (theActivity == null) return;
            // Only the 1000 branch uses this intent, for the broadcast.
            Intent intent = new Intent();
            // Failure branches pass msg.obj, cast to String, through AppUtils.getfailmessage to
            // build the shown text.
            switch (msg.what) {
                // check user success
                case 1007:
                    // No dialog change here; the next request follows at once.
                    theActivity.mRegisterPresenter.verCode();
                    break;
                // check user fail
                case 1008:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage((String) msg.obj));
                    break;
                // verify code success
                case 1005:
                    theActivity.mRegisterPresenter.doRegister();
                    break;
                // verify code fail
                case 1006:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage((String) msg.obj));
                    break;
                // send code success
                case 1002:
                    theActivity.waitDialog.hide();
                    AppUtils.initUser(theActivity);
                    // Starts the countdown only after the server accepted the send request, so a
                    // failed send leaves the button usable.
                    theActivity.mRegisterPresenter.startTime();
                    break;
                // send code fail
                case 1003:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, "获取验证码失败");
                    break;
                // count down tick
                case 1004:
                    theActivity.mRegisterPresenter.updataTime();
                    break;
                // register success
                case 1000:
                    // Order matters: preferences are written first, then initUser, then the
                    // broadcast, then the dialog is hidden and navigation happens.
                    theActivity.mRegisterPresenter.praseLogin((String)msg.obj);
                    AppUtils.initUser(theActivity);
                    intent.setAction("updata_my");
                    theActivity.sendBroadcast(intent);
                    theActivity.waitDialog.hide();
                    theActivity.mRegisterPresenter.startMain();
                    break;
                // register fail
                case 1001:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage((String) msg.obj));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * store the account and the returned user and token data as the logged in user
     * @param json
     */

    public void praseLogin(String json) {

        // Same login_info file as doRegister; the username is written again and the password
        // removed again.
        SharedPreferences sharedPre = mRegisterActivity.getSharedPreferences("login_info", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sharedPre.edit();
        ed.putString("username", mRegisterActivity.phoneNumber.getText().toString());
        ed.remove("password");

        try {
            // Expects a data object holding user and token objects; a missing key or wrong type
            // throws JSONException, which skips the remaining puts, while the keys already added
            // and the username are still committed.
            JSONObject jo = new JSONObject(json).getJSONObject("data");
            JSONObject user=jo.getJSONObject("user");

            ed.putString("usericon",user.getString("head_pic"));
            ed.putString("userrealname",user.getString("nickname"));
            // sex values 0, 1 and 2 map to fixed labels; any other value writes nothing, so an
            // earlier usersex entry stays as it was.
            if (user.getInt("sex")==0){
                ed.putString("usersex","保密");
            }
            if (user.getInt("sex")==1){
                ed.putString("usersex","男");
            }
            if (user.getInt("sex")==2){
                ed.putString("usersex","女");
            }
            ed.putString("userbirthdad",user.getString("birthday"));
            ed.putString("uservip",user.getString("expiry_date"));

            JSONObject token=jo.getJSONObject("token");
            ed.putString("usertoken", token.getString("token"));
            ed.putString("usertokendete", token.getString("token_expires"));

            ed.putString("userflash", token.getString("refresh"));
            ed.putString("userflashdete", token.getString("refresh_expires"));
            // Put last, so the login flag is only written when every field above parsed.
            ed.putBoolean("userloginflag", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a parse failure, saving whatever was put before it.
        ed.commit();
    }

    /**
     * return to the current activity
     */
    public void startMain() {
        // Relaunches the class of the activity AppActivityManager reports as current; CLEAR_TOP
        // with SINGLE_TOP brings an existing instance forward and closes the activities above it
        // instead of creating a new one.
        Intent mIntent = new Intent(mRegisterActivity, AppActivityManager.getAppActivityManager().getCurrentActivity().getClass());
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mRegisterActivity.startActivity(mIntent);
    }

    /**
     * getCode Time count
     */
    public void startTime() {
        // Example: starting at 60, each 1004 tick decrements first, so the label shows 59 down to
        // 1, and the 60th tick, about 60 seconds later, reaches 0 and re-enables the button.
        mRegisterActivity.second = 60;
        mRegisterActivity.btnGetCode.setBackgroundResource(R.drawable.shape_login_bg_btn2);
        mRegisterActivity.btnGetCode.setText(mRegisterActivity.second + "秒后再获取");
        // Disabled so the code cannot be requested again during the countdown.
        mRegisterActivity.btnGetCode.setEnabled(false);
        // The first tick is queued here; each later tick is queued by updataTime itself.
        mRegisterHandler.sendEmptyMessageDelayed(1004, 1000);
    }

    /**
     * updata TextView
     */
    public void updataTime() {
        mRegisterActivity.second--;
        // Reschedules only while seconds remain, so the chain ends by itself at zero and restores
        // the normal button look and text.
        if (mRegisterActivity.second > 0) {
            mRegisterActivity.btnGetCode.setText(mRegisterActivity.second + "秒后再获取");
            mRegisterHandler.sendEmptyMessageDelayed(1004, 1000);
        } else {
            mRegisterActivity.btnGetCode.setEnabled(true);
            mRegisterActivity.btnGetCode.setBackgroundResource(R.drawable.shape_login_bg_btn);
            mRegisterActivity.btnGetCode.setText(mRegisterActivity.getString(R.string.btn_getcode));
        }

    }

}
