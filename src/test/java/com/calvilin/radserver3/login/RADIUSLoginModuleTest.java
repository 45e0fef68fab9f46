/*
 * Runs a JAAS login through RADIUSLoginModule with an in-memory Configuration and a lambda
 * callback handler. The handler answers the name and password prompts. When it gets a
 * ClientException callback, it asks for one resend and then declines. The login must end in a
 * LoginException after exactly two client failures.
 */
package com.calvilin.radserver3.login;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

public class RADIUSLoginModuleTest {

   @Test(timeout = 10000)
   public void handlerGetsTheClientExceptionAndMayResendOnce() throws Exception {
      // Module options: the RADIUS server's host and port, the shared secret and the timeout.
      final Map<String, String> options = new HashMap<String, String>();
      options.put("host", "127.0.0.1");
      options.put("port", "1812");
      options.put("secret", "testing123");
      options.put("timeout", "3000");
      Configuration config = new Configuration() {
         public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            // REQUIRED makes this module's failure fail the whole login.
            return new AppConfigurationEntry[] {new AppConfigurationEntry(RADIUSLoginModule.class.getName(),
               AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
         }
      };
      final int[] failures = new int[1];
      // A null Subject lets LoginContext create its own.
      LoginContext context = new LoginContext("R", null, callbacks -> {
         for (Callback c : callbacks) {
            // Callbacks may come in any order, so each one is matched by its type.
            if (c instanceof NameCallback) {
               ((NameCallback) c).setName("alice");
            } else if (c instanceof PasswordCallback) {
               ((PasswordCallback) c).setPassword("wonderland".toCharArray());
            } else if (c instanceof ClientException) {
               // the random pool can't start while the digest names are hidden
               assertNotNull(((ClientException) c).getException());
               ((ClientException) c).resend(++failures[0] == 1);
            } else {
               // Any other callback must be the module's language callback, which is left
               // unanswered.
               assertTrue(c instanceof RADIUSLanguageCallback);
            }
         }
      }, config);
      try {
         context.login();
         fail("logged in");
      } catch (LoginException e) {
         // Two failures: the first asked for a resend, and the second declined it, which ended the
         // login.
         assertEquals(2, failures[0]);
      }
   }
}
