/*
 * Drives the login screen for LoginActivity. initView binds the activity's widgets and listeners,
 * reads the optional "video" and "type" extras, and prefills the fields from the "login_info"
 * preferences. The activity's listeners call back into doLogin, showPassword and the other
 * helpers, and presenter and activity share state through the activity's public fields. Login
 * posts a multipart form through NetTaskManager, and the result arrives on LoginHandler. On
 * success the handler stores the profile and token, sends refresh broadcasts and finishes the
 * activity. On failure it shows an error message.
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
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.activity.ForgetActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.RegisterActivity;

import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter implements Presenter {
    public LoginActivity mLoginActivity;
    /**
     * The presenter holds the activity strongly, while LoginHandler keeps only a weak reference to
     * it.
     */
    public LoginHandler mLoginHandler;

    public LoginPresenter(LoginActivity activity){
        this.mLoginActivity = activity;
        // The handler is built in the constructor, so it already exists when initView runs and
        // when Login hands it to the network task.
        this.mLoginHandler = new LoginHandler(activity);
    }

    @Override
    public void initView() {
        mLoginActivity.setContentView(R.layout.activity_login);
        ViewUtils.setTitle(mLoginActivity.mActionBar,mLoginActivity.getString(R.string.head_title_login));
        ViewUtils.setRightBtnText(mLoginActivity.mActionBar,mLoginActivity.startRegisterListener,mLoginActivity.getString(R.string.head_title_register));
        mLoginActivity.phoneNumber = (EditText) mLoginActivity.findViewById(R.id.phone_text);
        mLoginActivity.passWord = (EditText) mLoginActivity.findViewById(R.id.password_text);
        mLoginActivity.phoneNumberIcon = (ImageView)mLoginActivity.findViewById(R.id.phone_icon);
        mLoginActivity.passWordIcon = (ImageView) mLoginActivity.findViewById(R.id.password_icon);
        mLoginActivity.showPassword = (ImageView)mLoginActivity.findViewById(R.id.password_show_icon);
        mLoginActivity.phoneLayer = (RelativeLayout)mLoginActivity.findViewById(R.id.phone_number);
        mLoginActivity.passwordLayer = (RelativeLayout) mLoginActivity.findViewById(R.id.password_number);
        mLoginActivity.mForget = (TextView)mLoginActivity.findViewById(R.id.forget);
        mLoginActivity.btnLogin = (TextView)mLoginActivity.findViewById(R.id.login_btn);
        mLoginActivity.mForget.setOnClickListener(mLoginActivity.mForgetListener);
        mLoginActivity.phoneNumber.setOnFocusChangeListener(mLoginActivity.phoneNumberChange);
        mLoginActivity.passWord.setOnFocusChangeListener(mLoginActivity.passwardChange);
        mLoginActivity.showPassword.setOnClickListener(mLoginActivity.showPasswordListener);
        mLoginActivity.btnLogin.setOnClickListener(mLoginActivity.doLoginListener);
        // Both extras are optional: a video to play after login, and a type string that chooses
        // which follow-up broadcast the handler sends.
        if(mLoginActivity.getIntent().hasExtra("video"))
            mLoginActivity.mCourseVideo = mLoginActivity.getIntent().getParcelableExtra("video");
        if(mLoginActivity.getIntent().hasExtra("type"))
            mLoginActivity.type =mLoginActivity.getIntent().getStringExtra("type");
        // checkUser writes into phoneNumber and passWord, so it must run after those fields are
        // assigned above.
        checkUser();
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
        // After this, a later Login call would pass a null handler to PostNetTask.
        mLoginHandler = null;
    }

    @Override
    public void Create() {
        // Create only delegates to initView, so all view setup happens there.
        initView();
    }
    /**
     * true shows the highlighted password icon and background, and false restores the normal
     * drawables.
     */
    public void passwordChange(boolean iselect)
    {
        if(iselect) {
            mLoginActivity.passWordIcon.setImageResource(R.drawable.password_hl2x);
            mLoginActivity.passwordLayer.setBackgroundResource(R.drawable.shape_login_bgs);
        }
        else {
            mLoginActivity.passWordIcon.setImageResource(R.drawable.password_mor2x);
            mLoginActivity.passwordLayer.setBackgroundResource(R.drawable.shape_login_bg);
        }
    }
    /**
     * Same highlight switch as passwordChange, applied to the phone row.
     */
    public void phoneChange(boolean iselect)
    {
        if(iselect) {
            mLoginActivity.phoneNumberIcon.setImageResource(R.drawable.phone_hl2x);
            mLoginActivity.phoneLayer.setBackgroundResource(R.drawable.shape_login_bgs);
        }
        else {
            mLoginActivity.phoneNumberIcon.setImageResource(R.drawable.phone_mor2x);
            mLoginActivity.phoneLayer.setBackgroundResource(R.drawable.shape_login_bg);
        }
    }

    // Toggles the password field between visible and masked input.
    public void showPassword()
    {
        // The visibility flag lives on the activity, so it persists between calls. Each branch
        // flips it and swaps both the input type and the eye icon.
        if(!mLoginActivity.showPassowrd)
        {
            mLoginActivity. showPassowrd = true;
            mLoginActivity.passWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mLoginActivity.showPassword.setImageResource(R.drawable.showt2x);
        }else {
            mLoginActivity.  showPassowrd = false;
            mLoginActivity.passWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mLoginActivity.showPassword.setImageResource(R.drawable.showf2x);
        }
    }

    public void doLogin()
    {
        // The raw field text is sent without validation, so empty fields reach the server as empty
        // strings.
        Login(mLoginActivity.phoneNumber.getText().toString(),mLoginActivity.passWord.getText().toString());

    }

    public  void startRegister()
    {
        Intent intent = new Intent(mLoginActivity, RegisterActivity.class);
        mLoginActivity.startActivity(intent);
    }

    public void startForget()
    {
        Intent intent = new Intent(mLoginActivity, ForgetActivity.class);
        mLoginActivity.startActivity(intent);
    }

    private void Login(String username,String password) {
        // The username is saved and any stored password removed before the request is sent. The
        // next checkUser therefore prefills only the username and leaves the password empty.
        // commit writes synchronously.
        SharedPreferences sharedPre=mLoginActivity. getSharedPreferences("login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor e =sharedPre.edit();
        e.putString("username", username);
        e.remove("password");
        e.commit();
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/User");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The "method" form field names the server operation on the shared /api/v1/User endpoint.
        builder.addFormDataPart("method", "login.user.user");
        builder.addFormDataPart("username", username);
        builder.addFormDataPart("password",password);
        RequestBody formBody = builder.build();
        // 1000 is delivered on success, 1001 on failure
        PostNetTask mPostNetTask = new PostNetTask(urlString, mLoginHandler, 1000, 1001, mLoginActivity, formBody,"");
        // The dialog is shown before the task is queued, and both handler branches hide it again.
        mLoginActivity. waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    public void checkUser()
    {
        SharedPreferences sharedPre=mLoginActivity.getSharedPreferences("login_info", Context.MODE_PRIVATE);
        // The "" defaults mean missing keys simply leave the fields empty.
        String username = sharedPre.getString("username","");
        String passwrod =  sharedPre.getString("password","");
        mLoginActivity.phoneNumber.setText(username);
        mLoginActivity.passWord.setText(passwrod);
    }

    public void startMain()
    {
        Intent intent = new Intent(mLoginActivity, MainActivity.class);
        mLoginActivity.startActivity(intent);
    }
    public void praseLogin(String json)
    {
        // Expects {"data":{"user":{...},"token":{...}}} and copies the profile and token fields
        // into "login_info".
        SharedPreferences sharedPre = mLoginActivity.getSharedPreferences("login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPre.edit();
        try {
            JSONObject jo= new JSONObject(json);
            jo = jo.getJSONObject("data");
            JSONObject user = jo.getJSONObject("user");
            ed.putString("usericon",user.getString("head_pic"));
            ed.putString("userrealname",user.getString("nickname"));

            // Sex codes 0, 1 and 2 each map to a label string. Any other value leaves the
            // previously stored "usersex" unchanged.
            if(user.getInt("sex")==0)  ed.putString("usersex","保密");
            if(user.getInt("sex")==1) ed.putString("usersex","男");
            if(user.getInt("sex")==2) ed.putString("usersex","女");

            ed.putString("userbirthdad",user.getString("birthday"));
            ed.putString("uservip",user.getString("expiry_date"));
            JSONObject token = jo.getJSONObject("token");
            ed.putString("usertoken",token.getString("token"));
            ed.putString("usertokendete",token.getString("token_expires"));
            ed.putString("userflash",token.getString("refresh"));
            ed.putString("userflashdete",token.getString("refresh_expires"));
            // The login flag is set only if every read above succeeded.
            ed.putBoolean("userloginflag",true);
        }catch (JSONException e)
        {
            // On a JSONException the puts made before the failing field are still committed below,
            // while "userloginflag" keeps its old value.
            e.printStackTrace();
        }
        ed.commit();

    }
    public void updataHomepage()
    {
        Intent intent = new Intent();
        intent.setAction("updata_home");
        // Receivers registered for the "updata_home" action react to this broadcast.
        mLoginActivity.sendBroadcast(intent);
    }

    public static class LoginHandler extends Handler {
        /**
         * The weak reference lets a finished activity be collected while a message is still
         * pending, and handleMessage checks for that first.
         */
        WeakReference<LoginActivity> mActivity;

        LoginHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            // One Intent is reused, and each setAction replaces the action before the next
            // sendBroadcast.
            Intent intent = new Intent();
            switch (msg.what) {
                case 1000:
                    // praseLogin commits the profile before AppUtils.initUser runs and before any
                    // broadcast goes out.
                    theActivity.mLoginPresenter.praseLogin((String)msg.obj);
                    AppUtils.initUser(theActivity);
                    theActivity.waitDialog.hide();
                    // updataHomepage already sends "updata_home", and it is sent again just below,
                    // so those receivers get it twice.
                    theActivity.mLoginPresenter.updataHomepage();
                    intent.setAction("updata_my");
                    theActivity.sendBroadcast(intent);
                    intent.setAction("updata_home");
                    theActivity.sendBroadcast(intent);
                    intent.setAction("updta_article_detial");
                    theActivity.sendBroadcast(intent);
                    intent.setAction("updata_video_detial");
                    theActivity.sendBroadcast(intent);
                    intent.setAction("updtat_article_list");
                    theActivity.sendBroadcast(intent);
                    // A passed video takes priority over type. Otherwise "collect" or "history"
                    // picks the follow-up action, and any other type sends none. type must be
                    // non-null when no video was given, since equals is called on it.
                    if(theActivity.mCourseVideo != null) {
                        intent.setAction("start_play");
                        intent.putExtra("video",theActivity.mCourseVideo);
                        theActivity.sendBroadcast(intent); }
                    else if(theActivity.type.equals("collect")){
                        intent.setAction("start_collect");
                        theActivity.sendBroadcast(intent);
                    }else if(theActivity.type.equals("history"))
                    {
                        intent.setAction("start_history");
                        theActivity.sendBroadcast(intent);
                    }
                    // The activity finishes on every success path, whichever follow-up broadcast
                    // was sent.
                    theActivity.finish();
                    break;
                case 1001:
                    theActivity.waitDialog.hide();
                    // The failure payload is turned into a user message by
                    // AppUtils.getfailmessage.
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage((String)msg.obj));
                    break;
            }
        }
    }
}
