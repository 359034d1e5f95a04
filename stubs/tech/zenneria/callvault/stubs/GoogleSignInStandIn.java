// Stand-in for Google sign-in on the phone (Google Play services): its OAuth token service behind
// GoogleAuthUtil.getToken/clearToken, as a Robolectric shadow over the real play-services-auth
// class, the consent screen it asks for, and the account chooser that AccountPicker's intent opens.
// Accounts are those in the AccountManager. A token is minted per account and scope once the user
// has consented, handed out again until cleared, and valid (isValid, for the Drive stand-in) until
// cleared or revoked.
package tech.zenneria.callvault.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class GoogleSignInStandIn {
  public static final String CONSENT_ACTION = "com.google.android.gms.auth.CONSENT";
  private static final Map<String, String> cached = new HashMap<>(); // account + scope -> token
  private static final Set<String> valid = new HashSet<>();
  private static final Set<String> consented = new HashSet<>(); // account + scope
  public static final List<String> cleared = new java.util.ArrayList<>();

  private GoogleSignInStandIn() {}

  /** Forgets every token and consent (state outlives a Robolectric sandbox's test). */
  public static synchronized void reset() {
    cached.clear();
    valid.clear();
    consented.clear();
    cleared.clear();
  }

  /** The user consents to [scope] for [accountName] (as at sign-in). */
  public static synchronized void consent(String accountName, String scope) {
    consented.add(accountName + " " + scope);
  }

  /** The user answers the consent screen of a UserRecoverableAuthException; the result code. */
  public static int answerConsent(Intent consentIntent, boolean allow) {
    if (!CONSENT_ACTION.equals(consentIntent.getAction())) throw new IllegalArgumentException("not a consent intent");
    if (!allow) return Activity.RESULT_CANCELED;
    consent(consentIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), consentIntent.getStringExtra("scope"));
    return Activity.RESULT_OK;
  }

  /** Google ends the token on its side (expiry, password change); the phone still hands it out. */
  public static synchronized void revoke(String token) {
    valid.remove(token);
  }

  public static synchronized boolean isValid(String token) {
    return valid.contains(token);
  }

  /** The user picks [accountName] in the chooser that [pickerIntent] opens; null when not offered. */
  public static Intent chooseAccount(Context context, Intent pickerIntent, String accountName) {
    if (!"com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(pickerIntent.getAction())) {
      throw new IllegalArgumentException("not an account chooser intent");
    }
    String[] types = pickerIntent.getStringArrayExtra("allowableAccountTypes");
    for (Account account : AccountManager.get(context).getAccounts()) {
      boolean allowed = types == null || Arrays.asList(types).contains(account.type);
      if (allowed && account.name.equals(accountName)) {
        return new Intent()
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
      }
    }
    return null;
  }

  @Implements(GoogleAuthUtil.class)
  public static class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, Account account, String scope)
        throws GoogleAuthException {
      if (!Arrays.asList(AccountManager.get(context).getAccountsByType(account.type)).contains(account)) {
        throw new GoogleAuthException("BadUsername");
      }
      if (!scope.startsWith("oauth2:")) throw new GoogleAuthException("INVALID_SCOPE");
      synchronized (GoogleSignInStandIn.class) {
        String key = account.name + " " + scope;
        if (!consented.contains(key)) {
          Intent consent = new Intent(CONSENT_ACTION).setPackage("com.google.android.gms")
              .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
              .putExtra("scope", scope);
          throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        String token = cached.get(key);
        if (token == null) {
          token = "ya29." + UUID.randomUUID();
          cached.put(key, token);
          valid.add(token);
        }
        return token;
      }
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
      synchronized (GoogleSignInStandIn.class) {
        cached.values().remove(token);
        valid.remove(token);
        cleared.add(token);
      }
    }
  }
}
