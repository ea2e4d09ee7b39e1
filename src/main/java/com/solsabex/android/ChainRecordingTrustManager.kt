/*
 * Wraps the platform's default X509 trust manager for one host. Validation stays with the
 * platform, while the last server chain offered is kept in chain for later inspection. forHost
 * builds the delegate from the system key store. checkServerTrusted stores the chain first and
 * then validates, using the host where the platform allows.
 */
package com.solsabex.android

import android.net.http.X509TrustManagerExtensions
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Delegates to the platform trust manager and records the last server chain it was asked to check.
 */
class ChainRecordingTrustManager private constructor(
  private val delegate: X509TrustManager,
  private val host: String
) : X509TrustManager {

  /**
   * Volatile so a thread that reads the chain after the handshake sees the value written on the
   * TLS thread.
   */
  @Volatile
  var chain: Array<X509Certificate>? = null
    private set

  override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
    delegate.checkClientTrusted(chain, authType)

  override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
    // Stored before validation, so a chain that is then rejected can still be inspected.
    this.chain = chain
    // Host-aware validation where the platform supports it, plain delegate otherwise.
    val extensions = try {
      X509TrustManagerExtensions(delegate)
    } catch (_: IllegalArgumentException) {
      null
    }
    if (extensions == null) {
      delegate.checkServerTrusted(chain, authType)
    } else {
      extensions.checkServerTrusted(chain, authType, host)
    }
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

  companion object {
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun forHost(host: String): ChainRecordingTrustManager {
      val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
        // A null key store initializes the factory with the system's default trust anchors.
        init(null as KeyStore?)
      }
      // first() throws NoSuchElementException if the factory offers no X509TrustManager.
      val delegate = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
      return ChainRecordingTrustManager(delegate, host)
    }
  }
}
