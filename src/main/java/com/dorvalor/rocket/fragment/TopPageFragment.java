/*
 * Shows one banner image whose URL and position come from its arguments and reports taps on it to
 * the parent fragment. The image fetcher is built in onActivityCreated and used in onResume, so
 * the image loads on every resume. Instances must come from getInstance, because onCreate reads
 * its values from the arguments bundle.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.imagecache.ImageCache;
import com.dorvalor.rocket.imagecache.ImageFetcher;
import com.dorvalor.rocket.util.DebugUtil;

public class TopPageFragment extends Fragment {
    
    private static final String TAG = "TopPageFragment";

    private String url;

    public static final String URL_KEY = "url";
    public static final String POSITION_KEY = "position";
    
    ImageView iv;

    private ImageFetcher imageWorker;
    private int position;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtil.verbose(TAG, "onActivityCreated");
        
        // The banner height follows a 330:720 ratio to the screen width; a 720-pixel-wide screen
        // gives 330 pixels.
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        if (lp != null) {
            lp.height = MyApplication.sScreenWidth * 330 / 720;
        }
        
        int imageWidth = MyApplication.sScreenWidth;
        int imageHeight = MyApplication.sScreenWidth * 330 / 720;
        
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("cover_cache");
        // The memory cache is sized at twice the pixel count of one banner; at 720 by 330 this
        // gives 475,200. The disk cache is fixed at 2 MiB.
        cacheParams.memCacheSize = imageWidth * imageHeight * 2;
        cacheParams.diskCacheSize = 1024 * 1024 * 2;

        imageWorker = new ImageFetcher(getActivity(), imageWidth, imageHeight);

        imageWorker.setLoadingImage(R.drawable.banner_loading);
        // findOrCreateCache is given the cache name "cover_cache" through the parameters, so pages
        // created with the same name look up one cache.
        imageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugUtil.verbose(TAG, "onResume");
        // Relies on imageWorker having been set in onActivityCreated, which always runs before
        // onResume.
        if (url != null && iv != null) {
           imageWorker.loadImage(url, iv);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugUtil.verbose(TAG, "onCreate");
        // getArguments is only set by getInstance; a fragment built another way has no bundle
        // here.
        url = getArguments().getString(URL_KEY);
        position = getArguments().getInt(POSITION_KEY);
    }
    
    public static TopPageFragment getInstance(String url, int position) {
        DebugUtil.verbose(TAG, "getInstance");
        TopPageFragment fragment = new TopPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL_KEY, url);
        bundle.putInt(POSITION_KEY, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugUtil.verbose(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.recommend_viewpager_item_layout, container, false);

        iv = (ImageView) v.findViewById(R.id.recommend_head_iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageClickListener) getParentFragment()).onClick(position);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.verbose(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugUtil.verbose(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugUtil.verbose(TAG, "onDetach()");
    }
    
    public interface ImageClickListener extends View.OnClickListener {
        void onClick(int position);
    }
}
