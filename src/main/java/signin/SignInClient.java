/*
 * Client contract adding a sign-in result callback and a signed-out notice.
 */
package signin;

import api.ServiceApi;
import app.signin.SignInCallbacks;

public interface SignInClient extends ServiceApi.Client {
  void setResultCallback(SignInCallbacks signInCallbacks);

  void onSignedOut();
}
