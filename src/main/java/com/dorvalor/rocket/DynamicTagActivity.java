/*
 * Builds a tag-picking screen from three fixed string arrays: style, category and theme. onCreate
 * first sizes the buttons from the display width, then inflates one grid per array, with a header
 * button followed by one button per tag, and stacks the grids in the vertical container. Each tag
 * button's listener records its text in checked_tags. initSize must run before addTagView, because
 * the button sizes are read as each button is created.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorvalor.rocket.util.DpSwitchPxUtil;

import java.util.ArrayList;

/**
 * 
 * 动态自定义标签界面
 *
 */
public class DynamicTagActivity extends Activity {
	private ScrollView tag_sv;
	private LinearLayout tag_ll;
	/**
	 * Pixel sizes set once by initSize. Every tag button gets both values, while the header button
	 * takes only the width.
	 */
	private int btn_width,btn_height;
	private final String STYLE="风格";
	private final String[] STYLE_ARRAY={"日漫","国漫","欧漫","韩漫","港漫","台漫"};
	
	private final String CLASSIFY="分类";
	private final String[] CLASSIFY_ARRAY={"玄幻","都市","恐怖","校园","悬疑","科幻","冒险","热血","魔幻","穿越","后宫","纯爱","百合","邪恶","治愈","机甲","搞笑","唯美","励志","动作","萌系","武侠","格斗","历史","推理","耽美"};
	
	private final String THEME="主题";
	private final String[] THEME_ARRAY={"COS","漫展","00后","宅腐","福利","声控"};
	
	/**
	 * Tag texts in the order they were first clicked, each stored once. Clicking a tag again
	 * leaves the list unchanged and never removes it.
	 */
	private ArrayList<String> checked_tags=new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is set, so this must
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_tag_layout);
		tag_sv=(ScrollView)findViewById(R.id.tag_sv);
		tag_ll=(LinearLayout)findViewById(R.id.tag_ll);
		// If the order is swapped, every button is built with width and height 0.
		initSize();
		addTagView();
	}
	
	/**初始化按钮大小，(窗口宽度-边距)/4+4dp*/
	private void initSize(){
		WindowManager wm = this.getWindowManager();  
        int window_width = wm.getDefaultDisplay().getWidth();
		// Fits four columns: the two outer margins and three inner gaps are subtracted, then 4dp
		// is added back. For example, 1080px wide with 30px margins, 10px gaps and density 3 gives
		// (1080-60-30)/4 = 247, plus 12 = 259; the height is then (259-10)/2 = 124.
		btn_width=(window_width-(int)this.getResources().getDimension(R.dimen.tag_margin)*2-(int)this.getResources().getDimension(R.dimen.tag_btn_margin)*3)/4+DpSwitchPxUtil.Dp2Px(this, 4);
		btn_height=(btn_width-(int)this.getResources().getDimension(R.dimen.tag_btn_margin))/2;
	}
	
	/**添加按钮*/
	private void addTagView(){
		
		//第一部分
		GridLayout view=(GridLayout)View.inflate(this, R.layout.tag_item_one_layout, null);
		Button btn=(Button)view.findViewById(R.id.tag_btn);
		LayoutParams lp=btn.getLayoutParams();
		lp.width=btn_width;
		btn.setText(STYLE);
		btn.setLayoutParams(lp);
		for(int i=0;i<STYLE_ARRAY.length;i++){
			
			Button btu=new Button(this);
			btu.setText(STYLE_ARRAY[i]);
			btu.setLayoutParams(new LayoutParams(btn_width, btn_height));
			view.addView(btu);
			initClick(btu,STYLE_ARRAY[i]);
		}
		tag_ll.addView(view);
		
		//第二部分
		view=(GridLayout)View.inflate(this, R.layout.tag_item_one_layout, null);
		btn=(Button)view.findViewById(R.id.tag_btn);
		lp=btn.getLayoutParams();
		lp.width=btn_width;
		btn.setText(CLASSIFY);
		btn.setLayoutParams(lp);
		for(int i=0;i<CLASSIFY_ARRAY.length;i++){
			
			Button btu=new Button(this);
			btu.setText(CLASSIFY_ARRAY[i]);
			btu.setLayoutParams(new LayoutParams(btn_width, btn_height));
			view.addView(btu);
			initClick(btu,CLASSIFY_ARRAY[i]);
		}
		// Adds a 5dp top gap. The first grid is added without it, so only the second and third
		// grids are spaced, and they share this one params object.
		LinearLayout.LayoutParams lllp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lllp.setMargins(0, DpSwitchPxUtil.Dp2Px(this,5), 0, 0);
		view.setLayoutParams(lllp);
		tag_ll.addView(view);
		
		//第三部分
		view=(GridLayout)View.inflate(this, R.layout.tag_item_one_layout, null);
		btn=(Button)view.findViewById(R.id.tag_btn);
		lp=btn.getLayoutParams();
		lp.width=btn_width;
		btn.setText(THEME);
		btn.setLayoutParams(lp);
		for(int i=0;i<THEME_ARRAY.length;i++){
			
			Button btu=new Button(this);
			btu.setText(THEME_ARRAY[i]);
			btu.setLayoutParams(new LayoutParams(btn_width, btn_height));
			view.addView(btu);
			initClick(btu,THEME_ARRAY[i]);
		}
		view.setLayoutParams(lllp);
		tag_ll.addView(view);
	}
	
	private void initClick(Button btn,final String tag){
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The contains check is what keeps each tag in checked_tags only once.
				if(!checked_tags.contains(tag))
					checked_tags.add(tag);
			}
		});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.back:
			new Intent(DynamicTagActivity.this,With_the_dynamic_Activity.class);
			
			finish();
			// Called right after finish so this screen leaves with a slide to the right instead of
			// the default transition.
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			
			break;
		}
		
	}
}
