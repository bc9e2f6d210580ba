/*
 * When run, sends an empty message with code 0 to the ScreenHandler it was given.
 */
package com.dorvalor.rocket.fragment;

class ScreenHandlerSlideRunnable implements Runnable {
    final RecommendFragment.ScreenHandler screenHandler;

    ScreenHandlerSlideRunnable(RecommendFragment.ScreenHandler handler) {
        this.screenHandler = handler;
    }

    public void run() {
        screenHandler.sendEmptyMessage(0);
    }
}
