/*
 * Stand-in for React Native's NetworkingModule: keeps the app's custom OkHttp builder hook and
 * applies it to each real OkHttp client it builds.
 */
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

class NetworkingModule {
  fun interface CustomClientBuilder {
    fun apply(builder: OkHttpClient.Builder)
  }

  companion object {
    @Volatile
    private var customClientBuilder: CustomClientBuilder? = null

    @JvmStatic
    fun setCustomClientBuilder(ccb: CustomClientBuilder?) {
      customClientBuilder = ccb
    }

    /** The client the module sends JavaScript's requests with. */
    @JvmStatic
    fun createClient(): OkHttpClient =
      OkHttpClient.Builder().also { customClientBuilder?.apply(it) }.build()
  }
}
