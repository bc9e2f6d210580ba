/*
 * Hosts a two-page ViewPager whose page 0 is a CollectFragment and page 1 a BuyHistoryFragment,
 * with two header buttons that jump to a page and a sliding highlight button animated beneath
 * them. Page changes come back through onPageSelected, which moves the highlight and shows the
 * sync and select controls only on page 0. The select text toggles an edit mode kept in
 * nowEditStatus and broadcasts the new mode. DeleteFinishReceiver puts the mode back to
 * out-of-edit when the delete-finished action arrives. The receiver is registered from
 * onCreateView and unregistered in onDestroy, and analytics page tracking is paired across
 * onResume and onPause.
 */
package com.dorvalor.rocket.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.util.DebugUtil;

public class HistoryFragment extends Fragment implements ViewPager.OnPageChangeListener
{

    // ViewPager and adapter
    private ViewPager mViewPager;
    /**
     * Rebuilt on every onCreateView, bound to the child fragment manager so both pages are owned
     * by this fragment.
     */
    private MyAdapter mAdapter;

    // Title
    private Button btnSlide, btnCollect, btnIsBuyed;

    // Width of the button that on slide
    int textViewW;

    // synctext
    private TextView textSync;

    // select and cancle
    private TextView textSelectOrCancle;

    private static final String TAG = DebugUtil.makeTag(HistoryFragment.class);

    /**
     * Sent as the int extra "nowEditStatus" on the select broadcast, so listeners compare against
     * these values.
     */
    private static final int IS_OUT_EDIT = 0;

    private static final int IS_IN_EDIT = 1;

    /**
     * Only ever holds IS_OUT_EDIT or IS_IN_EDIT; flipped by the select text click and reset by
     * DeleteFinishReceiver.
     */
    private int nowEditStatus = IS_OUT_EDIT;

    // deletefinish
    public static final String DELETEFINISH = "com.dorvalor.android.cartoon.main.deletefinish";

    /**
     * Registered in the first onCreateView and unregistered only in onDestroy, so a view recreated
     * without the fragment being destroyed keeps using this same receiver.
     */
    DeleteFinishReceiver deleteFinishReceiver;

    // 操作完毕广播接收者
    public class DeleteFinishReceiver extends BroadcastReceiver
    {
        /**
         * Resets the label and local state only and sends no broadcast, so the pages are not told
         * that edit mode ended.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            textSelectOrCancle.setText("选择");
            nowEditStatus = IS_OUT_EDIT;
        }
    }

    /**
     * Guarded so repeated onCreateView calls register at most one receiver per fragment instance.
     */
    private void registerDeleteReceiver()
    {
        if (deleteFinishReceiver != null)
        {
            return;
        }
        IntentFilter interFilter = new IntentFilter();
        interFilter.addAction(DELETEFINISH);
        deleteFinishReceiver = new DeleteFinishReceiver();
        // Registered on the activity, which is why onDestroy unregisters through getActivity as
        // well.
        getActivity().registerReceiver(deleteFinishReceiver, interFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugUtil.logVerbose(TAG, "onCreateView");

        // Runs before inflating; after the first call the null guard makes it a no-op.
        registerDeleteReceiver();

        View view = inflater.inflate(R.layout.history_fragment_layout, container, false);
        btnSlide = (Button)view.findViewById(R.id.btn_slide_btn);
        btnCollect = (Button)view.findViewById(R.id.btn_collect);
        btnIsBuyed = (Button)view.findViewById(R.id.btn_isbuy);
        textSync = (TextView)view.findViewById(R.id.text_historyfragment_sync);
        textSelectOrCancle = (TextView)view.findViewById(R.id.text_historyfragment_selectOrCancle);
        mViewPager = (ViewPager)view.findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(this);
        // With only two pages, a limit of 2 keeps both page fragments alive, so switching tabs
        // does not recreate them.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new MyAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        btnCollect.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Changing the page fires onPageSelected, which moves the highlight and recolours
                // both buttons.
                mViewPager.setCurrentItem(0);
            }
        });

        btnIsBuyed.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewPager.setCurrentItem(1);
            }
        });

        // 同步
        textSync.setOnClickListener(new TextView.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Carries no extras; whatever listens for this action does the actual sync.
                Intent intent = new Intent("com.dorvalor.android.cartoon.main.synccollectlist");
                getActivity().sendBroadcast(intent);
            }
        });

        // 编辑点击
        // select deletebtn
        textSelectOrCancle.setOnClickListener(new TextView.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent("com.dorvalor.android.cartoon.main.selectdeletecollectlist");
                // The label, the broadcast extra and the stored state flip together; if the state
                // were ever neither value, the intent would go out without the extra.
                if (nowEditStatus == IS_OUT_EDIT)
                {
                    textSelectOrCancle.setText("取消");
                    intent.putExtra("nowEditStatus", IS_IN_EDIT);
                    nowEditStatus = IS_IN_EDIT;
                }
                else if (nowEditStatus == IS_IN_EDIT)
                {
                    textSelectOrCancle.setText("选择");
                    intent.putExtra("nowEditStatus", IS_OUT_EDIT);
                    nowEditStatus = IS_OUT_EDIT;
                }
                getActivity().sendBroadcast(intent);
            }
        });

        return view;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Must stay paired with the onPageEnd call in onPause under the same page name.
        MobclickAgent.onPageStart("书架"); // 统计页面
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("书架");
    }

    private class MyAdapter extends FragmentPagerAdapter
    {
        public MyAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Positions other than 0 and 1 would yield null, but getCount returns 2 so the pager
            // only asks for those two.
            Fragment fragment = null;
            if (position == 0)
            {
                fragment = new CollectFragment();
            }
            else if (position == 1)
            {
                // 购买情况
                fragment = new BuyHistoryFragment();
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            return 2;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        Log.e("tag", "'onPageSelected");
        // Read on the first page change rather than in onCreateView, where the button may not be
        // measured yet; 0 means not yet read.
        if (textViewW == 0)
        {
            textViewW = btnSlide.getWidth();
        }
        switch (position)
        {
            case 0:
                // 同步按钮出现
                textSync.setVisibility(View.VISIBLE);
                textSelectOrCancle.setVisibility(View.VISIBLE);
                // Slides from textViewW back to 0, e.g. with a 180 px button it starts 180 px
                // right and ends at rest; fillAfter keeps the end position because the animation
                // does not move the real view.
                Animation animationleft = new TranslateAnimation(textViewW, 0, 0, 0);
                animationleft.setFillAfter(true);
                animationleft.setDuration(200);
                btnSlide.startAnimation(animationleft);
                // Swaps the background and text colours 100 ms in, halfway through the 200 ms
                // slide.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        btnSlide.setBackgroundResource(R.drawable.manyou_left);
                        btnCollect.setTextColor(Color.parseColor("#4bb6fe"));
                        btnIsBuyed.setTextColor(Color.parseColor("#ffffff"));
                    }
                }, 100);
                break;
            case 1:
                // 同步按钮隐藏
                textSync.setVisibility(View.GONE);
                textSelectOrCancle.setVisibility(View.GONE);
                // The mirror of page 0: slides from 0 to the button width and hides the sync and
                // select controls.
                Animation animationright = new TranslateAnimation(0, textViewW, 0, 0);
                animationright.setFillAfter(true);
                animationright.setDuration(200);
                btnSlide.startAnimation(animationright);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        btnSlide.setBackgroundResource(R.drawable.manyou_right);
                        btnCollect.setTextColor(Color.parseColor("#ffffff"));
                        btnIsBuyed.setTextColor(Color.parseColor("#4bb6fe"));
                    }
                }, 100);
                break;
            // No effect; getCount returns 2, so this position is never selected.
            case 2:

                break;

        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Null when onCreateView never ran, in which case there is nothing to unregister.
        if (deleteFinishReceiver != null)
        {
            getActivity().unregisterReceiver(deleteFinishReceiver);
        }
    }
}
