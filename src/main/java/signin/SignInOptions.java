/*
 * Holds the options a sign-in client is built with; SignInClientFactory substitutes DEFAULT when
 * it gets null. The constructor is private and is called only in the static block, and Builder has
 * no members, so DEFAULT is the only instance. Each getter returns a field fixed at construction.
 */
package signin;

import api.ServiceApi;

public final class SignInOptions implements ServiceApi.Options {
  public static final class Builder {
  }

  public static final SignInOptions DEFAULT;

  static {
    new Builder();
    // The arguments follow the constructor's order, in which accountName comes before
    // forceCodeForRefreshToken, unlike the field order.
    DEFAULT = new SignInOptions(false, false, null, false, null, false, null, null);
  }

  private final boolean requestProfile;
  private final boolean requestEmail;
  private final String serverClientId;
  private final boolean requestIdToken;
  private final boolean forceCodeForRefreshToken;
  private final String accountName;
  /**
   * Both Long fields are boxed and null in DEFAULT, so callers must check for null before
   * unboxing.
   */
  private final Long timeoutMillis;
  private final Long maxAgeMillis;

  // The arguments are ignored; every instance carries the default values
  private SignInOptions(boolean requestProfile, boolean requestEmail, String serverClientId,
      boolean requestIdToken, String accountName,
      boolean forceCodeForRefreshToken, Long timeoutMillis, Long maxAgeMillis) {
    this.requestProfile = false;
    this.requestEmail = false;
    this.serverClientId = null;
    this.requestIdToken = false;
    this.forceCodeForRefreshToken = false;
    this.accountName = null;
    this.timeoutMillis = null;
    this.maxAgeMillis = null;
  }

  /**
   * Returns a boxed Long that is null in DEFAULT; unboxing it without a check throws
   * NullPointerException.
   */
  public final Long getTimeoutMillis() {
    return timeoutMillis;
  }

  public final String getAccountName() {
    return accountName;
  }

  public final Long getMaxAgeMillis() {
    return maxAgeMillis;
  }

  public final String getServerClientId() {
    return serverClientId;
  }

  public final boolean isRequestIdToken() {
    return requestIdToken;
  }

  public final boolean isRequestEmail() {
    return requestEmail;
  }

  public final boolean isRequestProfile() {
    return requestProfile;
  }

  public final boolean isForceCodeForRefreshToken() {
    return forceCodeForRefreshToken;
  }
}
