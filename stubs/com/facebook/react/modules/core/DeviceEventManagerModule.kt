/*
 * Stand-in for React Native's device event emitter: the JavaScript module native code emits
 * events to.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
