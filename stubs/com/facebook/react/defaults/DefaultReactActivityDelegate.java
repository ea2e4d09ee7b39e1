/*
 * Stand-in for React Native's DefaultReactActivityDelegate.
 */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  /**
   * Takes no fabricEnabled flag, unlike React Native's.
   */
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    super(activity, mainComponentName);
  }
}
