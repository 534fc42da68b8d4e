/*
 * Builds sign-in clients for SignInApis.SIGN_IN_API, with null options replaced by the shared
 * default before construction.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import api.ConnectionFailedListener;
import api.ConnectionListener;
import api.ServiceApi;
import signinclient.SignInClientImpl;

/** Factory to create {@link SignInClientImpl} */
final class SignInClientFactory extends ServiceApi.ClientFactory<SignInClientImpl, SignInOptions> {

  @Override
  public final ServiceApi.Client buildClient(Context context,
      Looper looper, com.google.android.gms.common.internal.c_2 commonSettings,
      SignInOptions options, ConnectionListener connectionListener,
      ConnectionFailedListener connectionFailedListener) {
    // A null options value is replaced by SignInOptions.DEFAULT, so SignInClientImpl never
    // receives null options.
    if (options == null) {
      options = SignInOptions.DEFAULT;
    }
    // The remaining arguments are passed through unchanged, together with a fixed true.
    return new SignInClientImpl(context, looper, true, commonSettings,
        options, connectionListener, connectionFailedListener);
  }
}
