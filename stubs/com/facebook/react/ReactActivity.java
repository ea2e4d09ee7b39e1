/*
 * Stand-in for React Native's ReactActivity: an activity that shows the React root view of its
 * main component and tells the host when it resumes, pauses and is destroyed. Like React Native's,
 * it owns a lifecycle (androidx's ComponentActivity).
 */
package com.facebook.react;

import androidx.core.app.ComponentActivity;
import android.os.Bundle;

public abstract class ReactActivity extends ComponentActivity {
  private ReactActivityDelegate mDelegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.onDestroy();
  }
}
