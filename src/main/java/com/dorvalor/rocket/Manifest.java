/*
 * Exposes the app's JPush message permission name as a string constant.
 */
package com.dorvalor.rocket;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.dorvalor.rocket.permission.JPUSH_MESSAGE";
    }
}
