package com.dorvalor.rocket;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test support: Robolectric's own ShadowTabHost replaces TabHost's tab handling with a fake that
 * puts the tab indicators into the host instead of its TabWidget, and MainActivity reads its
 * badges from the TabWidget. These shadows, named in robolectric.properties, take the place of
 * ShadowTabHost and its ShadowTabSpec and replace nothing, so the platform's TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The TabSpec shadow stays empty for the same reason: it must displace ShadowTabSpec without
     * faking any of TabSpec's own methods.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
