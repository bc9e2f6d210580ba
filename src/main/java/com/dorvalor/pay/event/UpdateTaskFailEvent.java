package com.dorvalor.pay.event;

/**
 * Carries no data; listeners only need to know the check failed.
 */
public class UpdateTaskFailEvent {
    //event meaning AsyncTask request failed or request finished but no data received
}
