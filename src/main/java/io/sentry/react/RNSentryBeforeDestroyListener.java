/*
 * Registers a callback that runs before a bridgeless React Native host is destroyed, reaching the
 * host and Kotlin's function types only through reflection. register first checks isBridgeless on
 * the given context, then calls getReactHost on the application context and wraps the callback in
 * a dynamic proxy implementing kotlin.jvm.functions.Function0, which it passes to
 * addBeforeDestroyListener. The returned object keeps that host and proxy so unregister can hand
 * the same proxy to removeBeforeDestroyListener. Any reflective failure in register is logged and
 * yields null, while unregister fails silently.
 */
package io.sentry.react;

import android.content.Context;

import io.sentry.ILogger;
import io.sentry.SentryLevel;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reflection bridge for React Native's ReactHost.before-destroy lifecycle hook. */
final class RNSentryBeforeDestroyListener {
  /**
   * The Function0 class is looked up by this name in both register and unregister, so the Kotlin
   * type is reached only through reflection.
   */
  private static final String FUNCTION0 = "kotlin.jvm.functions.Function0";

  /**
   * The host and proxy are kept together because removal must pass the exact proxy instance that
   * was added to this host.
   */
  private final @NotNull Object reactHost;
  private final @NotNull Object listener;

  private RNSentryBeforeDestroyListener(
      final @NotNull Object reactHost, final @NotNull Object listener) {
    this.reactHost = reactHost;
    this.listener = listener;
  }

  static @Nullable RNSentryBeforeDestroyListener register(
      final @NotNull Context context,
      final @NotNull Runnable callback,
      final @NotNull ILogger logger) {
    // A context that is not bridgeless gets no listener, and null tells the caller that nothing
    // needs unregistering.
    if (!isBridgeless(context)) {
      return null;
    }

    try {
      final Context appContext = context.getApplicationContext();
      if (appContext == null) {
        return null;
      }

      // The method is looked up on the runtime class of the application context. If it is missing,
      // NoSuchMethodException reaches the catch below and register returns null.
      final Method getReactHost = appContext.getClass().getMethod("getReactHost");
      final Object reactHost = getReactHost.invoke(appContext);
      if (reactHost == null) {
        return null;
      }

      final Class<?> function0 = Class.forName(FUNCTION0);
      final Class<?> unit = Class.forName("kotlin.Unit");
      // Kotlin's Unit singleton is fetched once so that invoke can return it as the Function0
      // result.
      final Object unitInstance = unit.getField("INSTANCE").get(null);

      final Object listener =
          Proxy.newProxyInstance(
              function0.getClassLoader(),
              new Class<?>[] {function0},
              (proxy, method, args) -> {
                // Object methods are answered by identity, so the proxy equals only itself and its
                // hash stays stable between add and remove.
                switch (method.getName()) {
                  case "invoke":
                    try {
                      // A failing callback is logged here instead of being thrown into the host's
                      // destroy sequence.
                      callback.run();
                    } catch (Throwable t) {
                      logger.log(SentryLevel.WARNING, "Before destroy cleanup failed.", t);
                    }
                    return unitInstance;
                  case "toString":
                    return "RNSentryBeforeDestroyListener";
                  case "hashCode":
                    return System.identityHashCode(proxy);
                  case "equals":
                    return proxy == args[0];
                  default:
                    // Any other interface method returns null.
                    return null;
                }
              });

      reactHost.getClass().getMethod("addBeforeDestroyListener", function0).invoke(reactHost, listener);
      return new RNSentryBeforeDestroyListener(reactHost, listener);
    } catch (Throwable t) {
      logger.log(SentryLevel.WARNING, "Failed to register a before destroy listener.", t);
      return null;
    }
  }

  /**
   * Can be called more than once; a failed or repeated removal is ignored.
   */
  void unregister() {
    try {
      final Class<?> function0 = Class.forName(FUNCTION0);
      reactHost.getClass().getMethod("removeBeforeDestroyListener", function0).invoke(reactHost, listener);
    } catch (Throwable ignored) {
      // Best effort only.
    }
  }

  private static boolean isBridgeless(final @NotNull Context context) {
    try {
      final Method method = context.getClass().getMethod("isBridgeless");
      // Only a Boolean TRUE result counts, so a null or non-Boolean return means not bridgeless.
      return Boolean.TRUE.equals(method.invoke(context));
    } catch (Throwable ignored) {
      // Context has no isBridgeless method, or the call failed.
      return false;
    }
  }
}
