package com.dorvalor.rocket.network;

import static org.junit.Assert.assertEquals;

import com.dorvalor.rocket.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetApiTest {
    @Test
    public void serverDownGivesError() {
        StandIn.start();
        StandIn.stop();
        try {
            assertEquals(NetApi.HTTP_ERROR_OCCURRED, NetApi.getAlbumData(1, 1));
        } finally {
            StandIn.start();
        }
    }
}
