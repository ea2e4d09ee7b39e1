/*
 * Stand-in for React Native's ReactActivityDelegate: puts a ReactRootView for the main component
 * in the activity and forwards the activity's lifecycle to the application's ReactHost.
 */
package com.facebook.react;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  void onCreate() {
    ReactRootView rootView = new ReactRootView(mActivity);
    mActivity.setContentView(rootView);
    if (mMainComponentName != null) {
      rootView.startReactApplication(getReactHost(), mMainComponentName);
    }
  }

  void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  void onPause() {
    getReactHost().onHostPause(mActivity);
  }

  void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }
}
