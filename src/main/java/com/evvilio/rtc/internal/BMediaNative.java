/*
 * Keeps one process-wide instance holding the event handler the engine reports to and the Activity
 * it uses. Each register call replaces the previous value, and both values stay null until
 * registered. Every accessor and setter is synchronized on that one instance, so a thread reads
 * the latest value another thread stored.
 */
package com.evvilio.rtc.internal;

import android.app.Activity;

import com.evvilio.rtc.IBMediaEventHandler;

/**
 * Holds, for the native engine, the event handler it reports to and the registered Activity.
 */
public class BMediaNative {
   private static final BMediaNative instance = new BMediaNative();

   private IBMediaEventHandler eventHandler;
   private Activity activity;

   public static BMediaNative getInstance() {
      return instance;
   }

   public synchronized void registerEventHandler(IBMediaEventHandler eventHandler) {
      this.eventHandler = eventHandler;
   }

   public synchronized void registerActivity(Activity activity) {
      this.activity = activity;
   }

   public synchronized IBMediaEventHandler getEventHandler() {
      return eventHandler;
   }

   public synchronized Activity getActivity() {
      return activity;
   }
}
