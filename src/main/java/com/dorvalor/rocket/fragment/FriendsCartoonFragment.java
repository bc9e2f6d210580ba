/*
 * Shows a two-page pager (a hot page and an attention page) under a pair of tab buttons and a
 * slider button that marks the selected tab. Tab clicks only change the pager's current item. The
 * page-change listener then slides the slider and swaps its background and the tab text colours,
 * so the pager's state drives how the tabs look. Two other views log an analytics event and open
 * the activity for writing a post or for adding friends. Page start and end are reported to
 * MobclickAgent with the same page name in onResume and onPause.
 */
package com.dorvalor.rocket.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.AddFriendsActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.With_the_dynamic_Activity;

/**
 * 漫友圈
 */
public class FriendsCartoonFragment extends Fragment implements View.OnClickListener {

    private Button slide_btn;
    private View write_dynamic;
    private View add_friend;
    private ViewPager vPager;
    private Button hot_btn, attention_btn;
    /**
     * Slider width in pixels, read when a page is first selected. 0 means not measured yet.
     */
    int textViewW;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.friends_cartoon_layout, null);
        write_dynamic = view.findViewById(R.id.write_dynamic);
        add_friend = view.findViewById(R.id.add_friend);
        hot_btn = (Button) view.findViewById(R.id.hot_btn);
        attention_btn = (Button) view.findViewById(R.id.attention_btn);
        slide_btn=(Button) view.findViewById(R.id.slide_btn);
        vPager=(ViewPager) view.findViewById(R.id.vPager);
        // The child fragment manager nests the two page fragments inside this fragment rather than
        // the host activity.
        vPager.setAdapter(new myFragmentPagerAdapter(getChildFragmentManager()));
        write_dynamic.setOnClickListener(this);
        add_friend.setOnClickListener(this);
        // init uses the view fields, so it must run after they are assigned above.
        init();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("漫友圈");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("漫友圈");
    }


    private void init() {
        vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // getWidth is 0 until layout has run. If it is still 0 here, the value is read
                // again on the next selection.
                if(textViewW==0){
                    textViewW=slide_btn.getWidth();//获取滑块宽度
                }
                switch (arg0) {
                    case 0:
                        // Both animations use offsets from the slider's laid-out position, so
                        // repeated switches do not add up. With a width of 120, this slides from
                        // x=120 back to 0, and fill-after keeps it there.
                        Animation animation = new TranslateAnimation(textViewW, 0,
                                0, 0);
                        animation.setFillAfter(true);// true:停在动画结束位置
                        animation.setDuration(200);
                        slide_btn.startAnimation(animation);
                        // Runs after 100 ms, halfway through the 200 ms slide, so the background
                        // and colours change mid-move. The Handler posts to the thread that
                        // creates it, which is the UI thread inside this listener.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                slide_btn
                                        .setBackgroundResource(R.drawable.manyou_left);
                                hot_btn.setTextColor(Color.parseColor("#4bb6fe"));
                                attention_btn.setTextColor(Color.parseColor("#ffffff"));
                            }
                        }, 100);
                        break;
                    case 1:
                        // With a width of 120, this slides from 0 to x=120, one slider width to
                        // the right.
                        Animation animation1 = new TranslateAnimation(0, textViewW,
                                0, 0);
                        animation1.setFillAfter(true);// true:停在动画结束位置
                        animation1.setDuration(200);
                        slide_btn.startAnimation(animation1);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                slide_btn
                                        .setBackgroundResource(R.drawable.manyou_right);
                                hot_btn.setTextColor(Color.parseColor("#ffffff"));
                                attention_btn.setTextColor(Color.parseColor("#4bb6fe"));
                            }
                        }, 100);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

        hot_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the pager; the listener in init updates the slider and colours.
                vPager.setCurrentItem(0);
            }
        });
        attention_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged on every click, even when page 1 is already showing.
                MobclickAgent.onEvent(getActivity(), "attention_click");
                vPager.setCurrentItem(1);

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The views are matched by reference; clicks from any other view do nothing.
        if (v == write_dynamic) {
            MobclickAgent.onEvent(getActivity(),"publish_click");
            startActivity(new Intent(getActivity(),With_the_dynamic_Activity.class));
            // Called right after startActivity so the custom slide animation applies to this
            // transition.
            getActivity().overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        } else if(v==add_friend){
            MobclickAgent.onEvent(getActivity(), "add_friends_click");
            startActivity(new Intent(getActivity(),AddFriendsActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        }
    }

    // 适配器
    private class myFragmentPagerAdapter extends FragmentPagerAdapter {
        public myFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the hot page; any other position falls to the default and gives the
            // attention page. FragmentPagerAdapter calls this only when it holds no fragment for
            // that position yet.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new FriendsCartoonHotFragment();
                    break;
                default:
                    fragment = new FriendsCartoonAttentionFragment();
                    break;
            }
            return fragment;
        }
    }
}
