/*
 * Hosts the app's main screen of four pages, home, learn, download and my, as a thin view layer
 * over a MainPresenter built with this activity. Bottom-bar clicks pass a PAGE_* index to
 * setContent, and photo, search, edit, select-all, delete, article and top-item actions are
 * likewise forwarded; the public fields hold the views, adapters, lists and selection state the
 * presenter can reach. Lifecycle calls bracket the presenter: Create after super.onCreate, Destroy
 * before super.onDestroy. The photo flow has three entry points: a click calls takePhoto, a
 * granted camera permission calls doTakePhoto, and every activity result goes to takePhotoResult.
 */
package com.beldavia.android.view.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.android.model.Article;
import com.beldavia.android.model.CourseClass;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Top;
import com.beldavia.android.presenter.MainPresenter;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.adapter.ClassAdapter;
import com.beldavia.android.view.adapter.FragmentTabAdapter;
import com.beldavia.android.view.adapter.PicPageAdapter;
import com.beldavia.android.view.adapter.VideoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Event codes in this class are pairwise distinct, grouped as 1000–1009 for account and head
     * image, 1101–1118 for download, video and article, 1205–1209 for learn, 1301–1313 for home
     * and 2001 for network, so a switch over them has no duplicate cases.
     */
    public static final int EVENT_GET_USER_SUCCESS = 1008;
    public static final int EVENT_GET_USER_FAIL = 1009;
    public static final int EVENT_UPLOAD_HEAD_SUCCESS = 1003;
    public static final int EVENT_SET_HEAD_SUCCESS = 1004;
    public static final int EVENT_SET_HEAD_FAIL = 1005;
    public static final int EVENT_NET_WORK_CHANGE = 2001;

    public static final int EVENT_LOGOUT_SUCCESS = 1000;
    public static final int EVENT_LOGOUT_FAIL = 1001;
    public static final int EVENT_UPDATA_MY = 1002;

    public static final int EVENT_LEARN_GET_COURSE_CLASS_LIST_SUCCESS = 1205;
    public static final int EVENT_LEARN_GET_COURSE_CLASS_LIST_FAIL = 1206;
    public static final int EVENT_LEARN_GET_COURSE_LIST_SUCCESS = 1207;
    public static final int EVENT_LEARN_GET_COURSE_LIST_FAIL = 1208;
    public static final int EVENT_LEARN_GET_COURSE_IMAGE = 1209;

    public static final int EVENT_SET_HEAD_IMAGE_SUCCESS = 1006;
    public static final int EVENT_SET_HEAD_IMAGE_FAIL = 1007;

    public static final int EVENT_DOWNLOAD_START = 1101;
    public static final int EVENT_DOWNLOAD_FAIL = 1102;
    public static final int EVENT_DOWNLOAD_UPDATA = 1103;
    public static final int EVENT_DOWNLOAD_FINISH = 1104;
    public static final int EVENT_DOWNLOAD_GET_VIDEO_LIST_SUCCESS = 1105;
    public static final int EVENT_DOWNLOAD_GET_VIDEO_LIST_FAIL = 1106;
    public static final int EVENT_DOWNLOAD_GET_VIDEO_DATA_SUCCESS = 1107;
    public static final int EVENT_DOWNLOAD_GET_VIDEO_DATA_FAIL = 1108;
    public static final int EVENT_DOWNLOAD_SET_IMAGE = 1109;

    public static final int EVENT_VIDEO_CURRENT_SUCCESS = 1110;
    public static final int EVENT_VIDEO_CURRENT_FAIL = 1111;
    public static final int EVENT_VIDEO_SUCCESS = 1112;
    public static final int EVENT_VIDEO_FAIL = 1113;
    public static final int EVENT_VIDEO_PLAY = 1114;
    public static final int EVENT_ARTICLE_FAIL = 1115;
    public static final int EVENT_ARTICLE_SUCCESS = 1116;
    public static final int EVENT_START_COLLECT = 1117;
    public static final int EVENT_START_HIS = 1118;

    public static final int EVENT_HOME_GET_ARTICLE_SUCCESS = 1301;
    public static final int EVENT_HOME_GET_ARTICLE_FAIL = 1302;
    public static final int EVENT_HOME_GET_TOP_SUCCESS = 1303;
    public static final int EVENT_HOME_GET_TOP_FAIL = 1304;
    public static final int EVENT_HOME_GET_TOP_NEXT = 1305;
    public static final int EVENT_HOME_UPDATA = 1306;
    public static final int EVENT_HOME_UPDATA_TOKEN_SUCCESS = 1307;
    public static final int EVENT_HOME_UPDATA_TOKEN_FAIL = 1308;
    public static final int EVENT_HOME_COURSE_SUCCESS = 1309;
    public static final int EVENT_HOME_COURSE_FAIL = 1310;
    public static final int EVENT_UPDATA_HOME_PAGE = 1311;
    public static final int EVENT_UPDATA_HOME_ARTICLE = 1312;
    public static final int EVENT_UPDATA_LEARN = 1313;

    /**
     * Page indices 0–3 are what the bottom-bar listeners pass to setContent; nowPage starts at
     * PAGE_HOME.
     */
    public static final int PAGE_HOME = 0;
    public static final int PAGE_LEARN = 1;
    public static final int PAGE_DOWNLOAD = 2;
    public static final int PAGE_MY = 3;

    /**
     * Constructed during field initialisation, before onCreate runs, and given this activity.
     */
    public MainPresenter mMainPresenter = new MainPresenter(this);
    public List<Fragment> fragments = new ArrayList<Fragment>();
    public FragmentTabAdapter tabAdapter;
    public ClassAdapter mClassAdapter;
    public ClassAdapter mOrderAdapter;
    public ClassAdapter mSelectAdapter;
    public VideoAdapter mVideoAdapter;
    public PicPageAdapter mPicPageAdapter;
    public PopupWindow popupWindow1;
    public EditText ob;
    public ArrayList<CourseClass> mOrderClass = new ArrayList<CourseClass>();
    public ArrayList<CourseClass> mCourseClass = new ArrayList<CourseClass>();
    public ArrayList<CourseClass> mSelectClass = new ArrayList<CourseClass>();
    public ArrayList<CourseVideo> mCourseVideo = new ArrayList<CourseVideo>();
    public ArrayList<CourseVideo> mHomeVideos = new ArrayList<CourseVideo>();
    public ArrayList<Article> mHomeArticles = new ArrayList<Article>();
    public ArrayList<Top> mHomeTops = new ArrayList<Top>();
    /**
     * Declared without a value, so these selections start null; code reading them must handle the
     * nothing-selected case.
     */
    public CourseClass orderSelect ;
    public CourseClass selectSelect ;
    public Animation showActionDown,hideActionDown;
    public RelativeLayout mRelativeLayout;
    public int nowPage = PAGE_HOME;
    public int coursePage = 1;
    public boolean courseAll = false;
    public LinearLayout mButtomLayer;
    public ImageView mHomeImg,mLearnImg,mDownloadImg,mMyImg;
    public TextView mHomeTxt,mLearnTxt,mDownloadTxt,mMyTxt,mSelectAll,mDelete;
    public RelativeLayout mBtnHomeImg,mBtnLearnImg,mBtnDownloadImg,mBtnMyImg;
    public boolean isfirst = true;
    public int select = 0;

    /**
     * The four tab listeners differ only in the PAGE_* constant they pass; the presenter's
     * setContent does the switching.
     */
    public View.OnClickListener showHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mMainPresenter.setContent(PAGE_HOME);
        }
    };
    public View.OnClickListener showLearnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mMainPresenter.setContent(PAGE_LEARN);
        }
    };
    public View.OnClickListener showDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mMainPresenter.setContent(PAGE_DOWNLOAD);
        }
    };
    public View.OnClickListener showMyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mMainPresenter.setContent(PAGE_MY);
        }
    };
    public File headFile ;
    public File headFileOld ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainPresenter.Create();
    }

    @Override
    protected void onDestroy() {
        mMainPresenter.Destroy();
        super.onDestroy();
    }

    public Uri imageUri;
    /**
     * TAKE_PHOTO, CROP_PHOTO and CHOOSE_PHOTO are activity request codes 201–203; permission
     * results use the separate code 10000 below.
     */
    public static final int TAKE_PHOTO = 201;

    public static final int CROP_PHOTO = 202;
    public static final int CHOOSE_PHOTO = 203;


    public View.OnClickListener mTakePhotoListenter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mMainPresenter.takePhoto();
        }
    };

    public View.OnClickListener mAddPicListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mMainPresenter.addPic();
        }
    };

    public View.OnClickListener mCancleListenter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mMainPresenter.dodismiss();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result is forwarded regardless of requestCode or resultCode, so the presenter is
        // left to check both, e.g. a cancelled camera shot arrives with RESULT_CANCELED and
        // requestCode TAKE_PHOTO.
        mMainPresenter.takePhotoResult(requestCode, resultCode, data);

    }


    public static final int REQUEST_CODE_ASK_TTAKPHOTO_PERMISSIONS = 10000;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 10000 is handled here; any other request code is passed to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_ASK_TTAKPHOTO_PERMISSIONS:
                // 如果请求被取消，grantResults数组为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mMainPresenter.doTakePhoto();
                } else {
                    ViewUtils.showMessage(this, "无法打开摄像头，请给予相关权限");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public View.OnClickListener mRightBtnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doEdit();
        }
    };

    public View.OnClickListener mSelectAlllistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doSelectAll();
        }
    };
    public View.OnClickListener mDeletelistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doDelete();
        }
    };

    public CourseClass classSelect;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Returning false reports the fling as unhandled, and nothing here reacts to it.
        return false;
    }

    public View.OnClickListener mArticelistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag must hold the Article to open; a tag of another type throws
            // ClassCastException, and a missing tag passes null to doStart.
            mMainPresenter.doStart((Article) v.getTag());
        }
    };

    public View.OnClickListener mTopistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same contract for top items: the tag must be a Top, or the cast throws.
            mMainPresenter.startTop((Top) v.getTag());
        }
    };


    public TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search action is consumed; for any other action, such as Done or
            // IME_ACTION_UNSPECIFIED from a hardware Enter, false is returned and default handling
            // applies.
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The cast requires this listener to be set only on an EditText; the text is
                // passed as typed, possibly empty.
                EditText mText = (EditText) v;
                mMainPresenter.doSearch(mText.getText().toString());
                handled = true;
            }
            return handled;
        }
    };
    public View.OnClickListener getmCancleListenter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mMainPresenter.doCleanEdit();
        }
    };

}
