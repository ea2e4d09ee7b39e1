/*
 * Stand-in for React Native's legacy ReactNativeHost: only the type, since the app runs on
 * ReactHost.
 */
package com.facebook.react

abstract class ReactNativeHost
