/*
 * Base for tab fragments that switch between a loading state, a retry state and a content state.
 * Those states are shown by toggling a progress bar and a retry container. Subclasses must call
 * super.onCreateView first, which creates refreshHandler, and then call setUpRetryView before any
 * show method. A click on the retry button calls doRetry. An UPDATE_VIEW_MSG sent to
 * refreshHandler calls refreshView.
 */
package com.dorvalor.rocket.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorvalor.rocket.R;

import java.lang.ref.WeakReference;

public abstract class RetryFragment extends BaseFragment implements View.OnClickListener{
    protected ProgressBar mProgressBar;
    protected View retryButton;
    protected View retryContainer;
    /**
     * The only message code RefreshHandler acts on.
     */
    protected static final int UPDATE_VIEW_MSG=1000;
    protected Handler refreshHandler;
    
    public abstract void refreshView();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The handler holds the fragment only through a weak reference, so queued messages do not
        // keep the fragment alive.
        refreshHandler=new RefreshHandler(new WeakReference<RetryFragment>(this));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    protected void setUpRetryView(View rootView){
        mProgressBar=(ProgressBar)rootView.findViewById(R.id.loading);
        retryContainer=rootView.findViewById(R.id.retry_container);
        retryButton=rootView.findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v){
        // Subclasses that override onClick call super so that retry clicks still reach doRetry.
        if(v==retryButton){
            doRetry();
        }
    }
    
    protected abstract void doRetry();
    
    /**
     * Retry state: the retry container is shown and the progress bar is hidden.
     */
    public void showRetry(){
        retryContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }
    
    public void showLoading(){
        retryContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }
    
    public void showContent(){
        retryContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }
    
    protected static class RefreshHandler extends  Handler{
        private WeakReference<RetryFragment> mContextRef;
        
        public RefreshHandler(WeakReference<RetryFragment> context){
            mContextRef=context;
        }       
        
        @Override
        public void handleMessage(Message msg){
            // Messages with any other code are ignored, and so are messages that arrive after the
            // fragment has been garbage-collected.
            if(msg.what==UPDATE_VIEW_MSG){
                RetryFragment mContext=mContextRef.get();
                if(mContext!=null){
                    mContext.refreshView();
                }
            }
        }
        
        
    }

}
