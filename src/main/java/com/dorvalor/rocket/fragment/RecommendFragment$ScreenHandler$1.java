package com.dorvalor.rocket.fragment;

/**
 * Posting this runnable defers a what=0 message to screenHandler on that handler's thread.
 */
class RecommendFragment$ScreenHandler$1 implements Runnable {
    final RecommendFragment.ScreenHandler screenHandler;

    RecommendFragment$ScreenHandler$1(RecommendFragment.ScreenHandler handler) {
        this.screenHandler = handler;
    }

    public void run() {
        screenHandler.sendEmptyMessage(0);
    }
}
