/*
 * Feeds a list view with album rows. getView inflates hot_tab_item_layout only when it gets no
 * recycled view, caches the child views in a ViewHolder tag and sizes the row from the screen
 * width. It then binds the title, author, popularity, top badge, episode text and a today-update
 * icon. The list is held by reference, and setDatalist swaps it and redraws. Covers go to the
 * shared ImageLoader with the options given at construction.
 */
package com.dorvalor.rocket.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.view.MyStrokeImageView;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter{
	/**
	 * Screen width in pixels; row and cover sizes are fractions of it measured against a 720-pixel
	 * base.
	 */
	private int mScreenWidth;
	private Context context;
	/**
	 * Not copied, so the caller's list is what getView reads; null counts as empty in getCount.
	 */
	private ArrayList<AlbumEntity> dataList;

	private DisplayImageOptions options;
	
	
	public AlbumListAdapter(Context context, int screenWidth, ArrayList<AlbumEntity> albumList, DisplayImageOptions options){
		this.context = context;
		this.mScreenWidth = screenWidth;
		this.dataList = albumList;
		this.options = options;
	}
	
	public void setDatalist(ArrayList<AlbumEntity> list) {
		dataList = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated row gets a holder and sizes here; a recycled row already carries
		// both.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.hot_tab_item_layout, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.coverIv = (MyStrokeImageView)convertView.findViewById(R.id.cover);
			holder.descriptionTv = (TextView) convertView.findViewById(R.id.author);
			holder.headTitleTv = (TextView) convertView.findViewById(R.id.title);
			holder.hotTv = (TextView) convertView.findViewById(R.id.popular);
			holder.topTv = (TextView) convertView.findViewById(R.id.top_tv);
			holder.updateTv = (TextView) convertView.findViewById(R.id.recently_episode_tv);
			convertView.setTag(holder);
			
			//按屏幕宽度设置条目和封面尺寸
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)(mScreenWidth*243/720));
			convertView.setLayoutParams(lp);
			// Integer math on the 720 base: a 1080-pixel screen gives a row 1080*243/720 = 364 px
			// high and a cover 240 by 319 px, where 319.5 is truncated.
			LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int)(mScreenWidth*160/720), (int)(mScreenWidth*213/720));
			ivLp.leftMargin = (int) context.getResources().getDimension(R.dimen.application_margin);
			holder.coverIv.setLayoutParams(ivLp);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		AlbumEntity entry = dataList.get(position);
		//网络图像和本地图像目前使用相同的加载方式
		if(entry.coverPic != null && entry.coverPic.startsWith("http:"))
			ImageLoader.getInstance().displayImage(entry.coverPic, 
				holder.coverIv,	options);
		else{
			ImageLoader.getInstance().displayImage(entry.coverPic, 
					holder.coverIv,	options);
		}
		holder.headTitleTv.setText(entry.name);
		holder.descriptionTv.setText(entry.author);
		holder.hotTv.setText(String.valueOf(entry.popular));
		// Visibility is set in both branches because a recycled row may still show the badge from
		// its previous album.
		if(entry.isTop)
			holder.topTv.setVisibility(View.VISIBLE);
		else 
			holder.topTv.setVisibility(View.GONE);
		// Status 0 picks the unfinished wording and any other value the finished one; both get
		// updateSize as the episode number.
		if(entry.status == 0)
			updateEpisodeText(R.string.album_list_update_to_unfinished,
					String.valueOf(entry.updateSize), holder.updateTv);
		else
			updateEpisodeText(R.string.album_list_update_to_finished,
					String.valueOf(entry.updateSize), holder.updateTv);
		// The left icon is cleared otherwise, so a recycled row does not keep a stale today
		// marker.
		if(DateFormatUtil.isWithInToday(entry.updateTime))
			holder.updateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.today_update, 0, 0, 0);
		else
			holder.updateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		return convertView;
	}

	
	protected static class ViewHolder{
		MyStrokeImageView coverIv;
		TextView headTitleTv;
		TextView descriptionTv;
		TextView hotTv;
		TextView updateTv;
		TextView topTv;
	}
	
	/**
	 * 更新页面的更新数
	 * @param resId			更新数的文本
	 * @param episode		更新到的集数
	 * @param textView		"更新数"的控件
	 */
	protected void updateEpisodeText(int resId, String episode, TextView textView){
		// The resource text is a format pattern whose placeholder takes the episode string; the
		// result is parsed as HTML, so markup in the resource shows as styled text.
		String update = String.format(context.getText(resId).toString(), episode);
		CharSequence showedText = Html.fromHtml(update);
		textView.setText(showedText);
	}
}
