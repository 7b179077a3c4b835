package com.draviza.sdk.event;

/**
 * Base of the receivers that DraviZaSdk registers; their @Subscribe methods get the SDK's events.
 */
public abstract class SDKEventReceiver {
}
