/*
 * Stand-in for the Sentry React Native module's RNSentryModuleImpl, which is not served here:
 * only the file reader that the JS hang classes call.
 */
package io.sentry.react;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class RNSentryModuleImpl {
  private RNSentryModuleImpl() {}

  static String readStringFromFile(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
