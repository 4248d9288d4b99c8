/*
 * Two-tab screen of saved articles and course videos. A view pager holds the pages from mViews,
 * and the left and right tabs call showLeft and showRight on a CollectPresenter made with this
 * activity. A short tap opens an article or asks for a video's history, and a long press asks to
 * delete the article or video. Each item handler casts the tapped item from the list's adapter and
 * passes it to the presenter. The presenter is set up in onCreate and released in onDestroy.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.android.model.Article;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.presenter.CollectPresenter;
import com.beldavia.android.view.adapter.ArticleAdapter;
import com.beldavia.android.view.adapter.LoderPageAdapter;
import com.beldavia.android.view.adapter.VideoAdapter;
import com.beldavia.android.view.widget.NoScrollViewPager;

import java.util.ArrayList;

public class CollectActivity extends BaseActivity{
    public CollectPresenter mCollectPresenter=new CollectPresenter(this);
    public NoScrollViewPager mViewPager;
    public RelativeLayout mLefttTeb;
    public RelativeLayout mRightTeb;
    public RelativeLayout mLine1,mLine2;
    public TextView mLefttImg;
    public TextView mRightImg;
    /**
     * Pages for the view pager, held as plain views; the list starts empty.
     */
    public ArrayList<View>mViews=new ArrayList<View>();
    public LoderPageAdapter mLoderPageAdapter;
    /**
     * These codes are distinct here but reused by other activities, so each is read together with
     * this class.
     */
    public static final int EVENT_GET_COUSE_LIST_SUCCESS=1000;
    public static final int EVENT_GET_COUSE_LIST_FAIL=1001;
    public static final int EVENT_GET_ARTICL_LIST_SUCCESS=1002;
    public static final int EVENT_GET_ARTICL_LIST_FAIL=1003;
    public static final int EVENT_GET_ARTICL_DELETE_SUCCESS=1004;
    public static final int EVENT_GET_ARTICL_DELETE_FAIL=1005;
    public static final int EVENT_GET_VIDEO_DELETE_SUCCESS=1006;
    public static final int EVENT_GET_VIDEO_DELETE_FAIL=1007;
    public static final int EVENT_GET_VIDEO_HIS_SUCCESS=1008;
    public static final int EVENT_GET_VIDEO_HIS_FAIL=1009;
    public static final int EVENT_UPDATA_COLLECT_ARTICLE=1010;
    public static final int EVENT_UPDATA_COLLECT_VIDEO=1011;
    public ArrayList<Article>mArticles=new ArrayList<Article>();
    public VideoAdapter mVideoAdapter;
    public ArticleAdapter mArticleAdapter;
    public ArrayList<CourseVideo>mCourseVideo=new ArrayList<CourseVideo>();
    /**
     * The two lists show different item types, Article and CourseVideo, and their handlers cast to
     * match. Attaching a handler to the wrong list throws ClassCastException on the first tap.
     */
    public ListView leftLList,rightLList;
   public View.OnClickListener leftClickListener=new View.OnClickListener() {
       @Override
       public void onClick(View view) {
           mCollectPresenter.showLeft();

       }
   };
   public View.OnClickListener rightClickListener=new View.OnClickListener() {
       @Override
       public void onClick(View view) {
           mCollectPresenter.showRight();
       }
   };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCollectPresenter.Create();
    }
    public AdapterView.OnItemClickListener mArticelistener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // Reading through the AdapterView's adapter keeps the index matched to the displayed
            // row, even when the list wraps its adapter for header views.
            Article article=(Article)adapterView.getAdapter().getItem(index);
            mCollectPresenter.startArticle(article);

        }
    };
  public AdapterView.OnItemClickListener doVideoListener=new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
          CourseVideo courseVideo=(CourseVideo)adapterView.getAdapter().getItem(index);
          mCollectPresenter.getCourseHis(courseVideo);
      }
  };
    public AdapterView.OnItemLongClickListener doVideoDeleteListener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
            CourseVideo courseVideo=(CourseVideo)adapterView.getAdapter().getItem(index);
            mCollectPresenter.doDeleteVideo(courseVideo);
            // Returning true consumes the long press, so no ordinary item click fires after it and
            // the video's history is not also requested.
            return true;
        }
    };
    public AdapterView.OnItemLongClickListener mArticeDeletelistener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
            Article article=(Article)adapterView.getAdapter().getItem(index);
            mCollectPresenter.doDeleteArticle(article);
            // As with videos, true stops the long press from also counting as a tap that would
            // open the article.
            return true;
        }
    };
    @Override
    protected void onDestroy() {
        mCollectPresenter.Destroy();
        super.onDestroy();
    }
}
