/*
 * Holds the register screen's views and state as public fields for RegisterPresenter to bind and
 * update. Its listeners only forward each event to a presenter method. The password and its
 * confirmation each have their own layer, icon, show toggle and focus listener, so the two sets of
 * fields and methods run in parallel.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.android.presenter.RegisterPresenter;

/**
 * Register screen: phone number, SMS code and password twice. The views are bound by
 * RegisterPresenter.initView and every listener hands its event to the presenter; second is the
 * countdown of the get-code button.
 */
public class RegisterActivity extends BaseActivity {
    public RegisterPresenter mRegisterPresenter = new RegisterPresenter(this);
    public EditText phoneNumber, passWord, code, passWordConfirm;
    public ImageView phoneNumberIcon, passWordIcon, passWordConfirmIcon, showPassword, showPasswordConfirm;
    public RelativeLayout phoneLayer, passwordLayer, passwordConfirmLayer, codeLayer;
    public TextView btnGetCode, btnRegister;
    /**
     * Both toggles start false, are not changed in this class, and are independent of each other.
     */
    public boolean showPassowrd = false;
    public boolean showPassowrdConfirm = false;
    /**
     * Holds Java's default 0 until the presenter sets it.
     */
    public int second;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create runs after super.onCreate, so BasePresenter's setup is already in place.
        mRegisterPresenter.Create();
    }

    @Override
    protected void onDestroy() {
        mRegisterPresenter.Destroy();
        super.onDestroy();
    }

    /**
     * Each focus listener passes only hasFocus; which field changed is told by the presenter
     * method that is called.
     */
    public View.OnFocusChangeListener phoneNumberChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mRegisterPresenter.phoneChange(hasFocus);
        }
    };

    public View.OnFocusChangeListener passwardChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mRegisterPresenter.passwordChange(hasFocus);
        }
    };

    public View.OnFocusChangeListener passwardConfirmChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mRegisterPresenter.passwordConfirmChange(hasFocus);
        }
    };

    public View.OnClickListener showPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mRegisterPresenter.showPassword();
        }
    };

    public View.OnClickListener showPasswordConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mRegisterPresenter.showPasswordConfirm();
        }
    };

    /**
     * getCode and startRegister are the two actions. Requesting the SMS code and the registration
     * itself are left to the presenter.
     */
    public View.OnClickListener getCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mRegisterPresenter.getCode();
        }
    };

    public View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mRegisterPresenter.startRegister();
        }
    };
}
