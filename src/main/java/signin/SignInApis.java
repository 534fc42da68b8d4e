/*
 * Creates, when the class loads, a public sign-in API built by SignInClientFactory under its own
 * client key, and an internal API whose factory throws on any attempt to build a client. The Scope
 * and ServiceApi objects made in the static block are not stored in fields.
 */
package signin;

import com.google.android.gms.common.api.Scope;

import api.ServiceApi;
import signinclient.SignInClientImpl;

public final class SignInApis {
  /**
   * Two separate key instances, one for each API registered below.
   */
  private static final ServiceApi.ClientKey<SignInClientImpl> CLIENT_KEY = new ServiceApi.ClientKey<>();
  private static final ServiceApi.ClientKey<SignInClientImpl> INTERNAL_CLIENT_KEY = new ServiceApi.ClientKey<>();

  public static final ServiceApi.ClientFactory<SignInClientImpl, SignInOptions> SIGN_IN_API =
      new SignInClientFactory();

  private static final ServiceApi.ClientFactory<SignInClientImpl, Object> INTERNAL_API =
      new UnsupportedClientFactory();

  static {
    new Scope("profile");
    new Scope("email");
    new ServiceApi<>("SignIn.API", SIGN_IN_API, CLIENT_KEY);
    new ServiceApi<>("SignIn.INTERNAL_API", INTERNAL_API, INTERNAL_CLIENT_KEY);
  }
}
