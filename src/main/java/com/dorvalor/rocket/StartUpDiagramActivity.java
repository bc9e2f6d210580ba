/*
 * Splash screen shown at launch. It displays either a stored splash image URL or the bundled
 * splash drawable, then opens MainActivity after DELAY_MILLONSECONDS. With no stored URL the delay
 * starts at once. Otherwise it starts when the image loader reports the image as loaded or failed,
 * so a slow download makes the splash last longer. finishByHanlder posts the navigation on the
 * activity's own Handler, and onDestroy clears that Handler.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.rocket.util.PrefsUtil;

import java.lang.ref.WeakReference;

/**
 * app初始启动图。
 */
public class StartUpDiagramActivity extends Activity {

    /**
     * A 2500 ms delay, counted from when the image is ready or has failed, not from onCreate.
     */
    private static final long DELAY_MILLONSECONDS = 2500;
    private ImageView imageView;
    private Handler handler;
    DisplayImageOptions options;
    private StartUpDiagramActivity mContext;
    String splashImageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Sets the default handler for uncaught exceptions on every thread that has none of its
        // own; it holds this activity only weakly.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<>(StartUpDiagramActivity.this)));
        setContentView(R.layout.start_up_diagram);
        mContext = this;
        // May be null, which makes finishLoadImage use the bundled drawable.
        splashImageUrl = PrefsUtil.getSplashImage();
        imageView = (ImageView) findViewById(R.id.splash_bg_iv);
        handler = new Handler();
        // A failed download shows the bundled splash drawable. IN_SAMPLE_INT decodes a bitmap
        // downsampled by a whole-number factor, and a loaded image fades in over 1000 ms.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.splash_bg)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(1000))
                .build();
        finishLoadImage(splashImageUrl);
        MobclickAgent.updateOnlineConfig(this);
    }

    /**
     * 在2，5秒后结束本界面
     */
    public void finishLoadImage(String adURL) {
        if (adURL == null) {
            // The bundled drawable is set as the background and navigation is scheduled right
            // away, with no network wait.
            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_bg));
            finishByHanlder(new WeakReference<StartUpDiagramActivity>(mContext));
        } else {
            // The listener schedules navigation on both success and failure, so either outcome
            // still leads to MainActivity.
            ImageLoader.getInstance().displayImage(adURL, imageView, options,
                    new AnimateFirstDisplayListener(new WeakReference<StartUpDiagramActivity>(mContext)));
        }
    }

    /**
     * Static and given a weak reference so pending image callbacks do not hold the activity. If it
     * has already been collected, nothing happens, but a posted Runnable keeps a strong reference
     * until it runs or the screen is destroyed.
     */
    public static void finishByHanlder(final WeakReference<StartUpDiagramActivity> ref) {
        final StartUpDiagramActivity mContext = ref.get();
        // Skips scheduling when the activity has been collected or is already finishing, for
        // example after the user backed out.
        if (mContext != null && !mContext.isFinishing()) {
            mContext.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the delay ends, since the user may have left during the
                    // 2500 ms.
                    if (mContext.isFinishing()) {
                        return;
                    }
                    Intent intent = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(intent);
                    mContext.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    mContext.finish();
                }
            }, DELAY_MILLONSECONDS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("启动页");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("启动页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending navigation Runnable, so a destroyed splash never starts MainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 显示广告语后动画结束之后，跳转到主页面。
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Weak, so a load still in flight after the screen closes does not keep the screen alive.
         */
        WeakReference<StartUpDiagramActivity> reference = null;
        public AnimateFirstDisplayListener(WeakReference<StartUpDiagramActivity> reference) {
            this.reference = reference;
        }
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            finishByHanlder(reference);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            finishByHanlder(reference);
        }

    }

}
