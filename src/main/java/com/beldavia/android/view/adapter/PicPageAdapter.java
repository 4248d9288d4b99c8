/*
 * Extends the plain view pager so that each banner page starts loading its picture when the pager
 * attaches it. The load is handed to CacheManager together with the page's ImageView, so the
 * picture arrives later through the handler and not within this call.
 */
package com.beldavia.android.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.Article;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Top;
import com.beldavia.android.net.NetUtils;

import java.util.ArrayList;

/**
 * Home banner pager. Each page view (layout page_image) carries its Top as tag; when a page is
 * created its picture, the image of the Top's article or course, is loaded into R.id.page_image
 * through CacheManager, which posts event 1209 to the given handler (MainHandler) once fetched.
 */
public class PicPageAdapter extends LoderPageAdapter {
	private Handler mHandler;
	private Context mContext;

	public PicPageAdapter(ArrayList<View> mViews, Handler mHandler,
			Context mContext) {
		super(mViews);
		this.mHandler = mHandler;
		this.mContext = mContext;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass attaches the view; every view in the list must carry a Top as its tag,
		// which is read next.
		View mView = (View) super.instantiateItem(container, position);
		Top mTop = (Top) mView.getTag();
		String image = "";
		if (mTop.mItem instanceof Article) {
			image = ((Article) mTop.mItem).mImage;
		} else if (mTop.mItem instanceof CourseVideo) {
			image = ((CourseVideo) mTop.mItem).mImage;
		}
		// Tops of other types carry no item, and so no picture.
		if (image.length() > 0) {
			ImageView img = (ImageView) mView.findViewById(R.id.page_image);
			// Pages are instantiated again as the pager moves back over them, so the same image is
			// requested each time a page returns. The image name is passed both as it stands and
			// turned into an address by getAttachmentUrl.
			CacheManager.getInstance(mContext).getImageNet(img, image,
					NetUtils.getInstance().getAttachmentUrl(image), 1209,
					mContext, mHandler, 0);
		}
		return mView;
	}
}
