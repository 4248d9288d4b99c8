/*
 * Holds the login screen's views and state as public fields so LoginPresenter can bind and update
 * them. It also exposes ready-made listeners that the presenter attaches to those views. Every
 * listener only forwards to a presenter method, so all login behaviour and navigation live in the
 * presenter.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.presenter.LoginPresenter;

/**
 * Login screen. The views are bound by LoginPresenter.initView and every listener hands its
 * event to the presenter. mCourseVideo and type ("collect" or "history") come from the intent and
 * say what to resume after a successful login.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Created as a field before onCreate, so the listeners below can reach it on any event.
     */
    public LoginPresenter mLoginPresenter = new LoginPresenter(this);
    public EditText phoneNumber, passWord;
    public ImageView phoneNumberIcon, passWordIcon, showPassword;
    public RelativeLayout phoneLayer, passwordLayer;
    public TextView mForget, btnLogin;
    public CourseVideo mCourseVideo;
    /**
     * Compared with equals after login even when no "type" extra was sent, so it must not be null.
     */
    public String type = "";
    /**
     * Starts false and is not changed in this class; showPasswordListener leads to
     * LoginPresenter.showPassword.
     */
    public boolean showPassowrd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create runs after super.onCreate, so the base toolbar setup is done before the presenter
        // builds the screen.
        mLoginPresenter.Create();
    }

    @Override
    protected void onDestroy() {
        // Presenter cleanup runs before the superclass teardown.
        mLoginPresenter.Destroy();
        super.onDestroy();
    }

    public View.OnClickListener startRegisterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoginPresenter.startRegister();
        }
    };

    public View.OnClickListener mForgetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoginPresenter.startForget();
        }
    };

    public View.OnClickListener showPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoginPresenter.showPassword();
        }
    };

    public View.OnClickListener doLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoginPresenter.doLogin();
        }
    };

    /**
     * The focus listeners pass only hasFocus; the presenter method that is called tells which
     * field changed.
     */
    public View.OnFocusChangeListener phoneNumberChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mLoginPresenter.phoneChange(hasFocus);
        }
    };

    public View.OnFocusChangeListener passwardChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mLoginPresenter.passwordChange(hasFocus);
        }
    };
}
