/*
 * Returns one shared Otto Bus, so all posters and subscribers meet on it.
 */
package com.dorvalor.payclient.event;

import com.squareup.otto.Bus;

public final class BusProvider {  
  
    private static final Bus BUS = new Bus();  
  
    public static Bus getInstance() {  
        return BUS;  
    }  
    
}
