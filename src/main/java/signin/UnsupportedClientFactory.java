/*
 * Used only for SignInApis.INTERNAL_API, where any attempt to build a client fails at once.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import api.ConnectionFailedListener;
import api.ConnectionListener;
import api.ServiceApi;
import signinclient.SignInClientImpl;

/** Unsupported factory that should not be called. */
final class UnsupportedClientFactory extends ServiceApi.ClientFactory<SignInClientImpl, Object> {
  @Override
  public final ServiceApi.Client buildClient(Context context, Looper looper,
      com.google.android.gms.common.internal.c_2 commonSettings, Object apiOptions,
      ConnectionListener connectionListener, ConnectionFailedListener connectionFailedListener) {
    // NoSuchMethodError is an Error, not an Exception, so a catch of Exception does not stop it.
    throw new NoSuchMethodError();
  }
}
