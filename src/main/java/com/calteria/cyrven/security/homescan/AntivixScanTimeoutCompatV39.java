/*
 * Forwards the platform's foreground-service timeout callback to an abstract hook that concrete
 * service subclasses implement.
 */
package com.calteria.cyrven.security.homescan;

import android.app.Service;

public abstract class AntivixScanTimeoutCompatV39 extends Service {

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Both arguments pass through unchanged.
    onPlatformTimeoutV39(startId, fgsType);
  }

  protected abstract void onPlatformTimeoutV39(int startId, int fgsType);
}
