package com.dorvalor.pay.event;

/**
 * Posted once per update request, before the success or failure event.
 */
public class RequestFinishEvent {
    //event meaning request finished
}
