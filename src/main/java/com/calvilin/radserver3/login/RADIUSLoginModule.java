/*
 * login gets the name and password through the handler and sends them. While the server answers
 * with a challenge, it asks the handler for a response and an OK, then sends again. The final
 * reply code decides which result callback the handler sees and whether login returns true or
 * throws FailedLoginException. The RADIUSClient is created from the options on the first request,
 * and closed and dropped when login ends, whatever the outcome. commit only reports success, since
 * the Subject passed to initialize is not kept.
 */
package com.calvilin.radserver3.login;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.RADIUSClient;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A JAAS LoginModule that sends the name and password of the CallbackHandler to a
 * RADIUS server in an Access-Request and hands the outcome to the handler as one
 * callback of this package: AccessAccept, AccessReject, AccessChallenge (answered
 * through a PasswordCallback and a RADIUSConfirmationCallback), AccessBadPacket or
 * ClientException. Options: host, port, secret and timeout (milliseconds).
 */
public final class RADIUSLoginModule implements LoginModule {

  private CallbackHandler handler;
  private Map options;
  private RADIUSClient client;
  /**
   * Set only on an Access-Accept; logout and abort clear it.
   */
  private boolean succeeded;

  public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
    this.handler = handler;
    // Options are read only when the client is first created. host, port, secret and timeout must
    // all be String values.
    this.options = options;
  }

  public boolean login() throws LoginException {
    NameCallback name = new NameCallback("name: ");
    PasswordCallback password = new PasswordCallback("password: ", false);
    // If the handler does not support one of these callbacks, handle turns the
    // UnsupportedCallbackException into a LoginException.
    handle(new Callback[] {name, password, new RADIUSLanguageCallback()});
    try {
      int code = request(name.getName(), password);
      while (code == 11) { // Access-Challenge
        PasswordCallback answer = new PasswordCallback("response: ", true);
        RADIUSConfirmationCallback confirm = new RADIUSConfirmationCallback(
            ConfirmationCallback.INFORMATION, ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK);
        handle(new Callback[] {result(new AccessChallenge()), answer, confirm});
        // Login fails both when the handler leaves the confirmation not ready and when it picks
        // anything other than OK.
        if (!confirm.isReady() || confirm.getSelectedIndex() != ConfirmationCallback.OK) {
          throw new FailedLoginException("challenge cancelled");
        }
        // The name from the first callback is reused for every challenge round.
        code = request(name.getName(), answer);
      }
      if (code == 2) { // Access-Accept
        handle(new Callback[] {result(new AccessAccept())});
        succeeded = true;
        return true;
      }
      if (code == 3) { // Access-Reject
        handle(new Callback[] {result(new AccessReject())});
        throw new FailedLoginException("Access-Reject");
      }
      if (code == 0) { // the reply failed its checks
        AccessBadPacket bad = new AccessBadPacket();
        bad.setError(client.getErrorString(), client.getError());
        handle(new Callback[] {bad});
        throw new FailedLoginException(client.getErrorString());
      }
      throw new FailedLoginException("reply code " + code);
    }
    finally {
      // The finally block runs on every return and throw, so each login call opens and closes its
      // own client.
      if (client != null) {
        client.close();
      }
      client = null;
    }
  }

  /**
   * Sends an Access-Request with the password, again as long as the handler asks
   * for it when RADIUSClient throws.
   */
  private int request(String user, PasswordCallback password) throws LoginException {
    // The password is read and then cleared in the callback. The copy lives on as a String, and a
    // null password is sent as "".
    char[] chars = password.getPassword();
    password.clearPassword();
    String text = chars == null ? "" : new String(chars);
    // Retries until a send succeeds or the handler turns off resending. If the constructor threw,
    // client is still null and the next pass builds it again.
    for (;;) {
      try {
        if (client == null) {
          client = new RADIUSClient((String) options.get("host"), Integer.parseInt((String) options.get("port")),
              (String) options.get("secret"), Integer.parseInt((String) options.get("timeout")));
        }
        return client.authenticate(user, text, new AttributeList());
      }
      catch (IOException e) {
        ClientException callback = new ClientException();
        callback.setException(e);
        handle(new Callback[] {callback});
        if (!callback.isResendEnabled()) {
          throw new LoginException(e.toString());
        }
      }
    }
  }

  private <T extends Attributes> T result(T callback) {
    // client is set here because a request has just returned.
    callback.setAttributes(client.getAttributes());
    return callback;
  }

  private void handle(Callback[] callbacks) throws LoginException {
    try {
      handler.handle(callbacks);
    }
    catch (IOException | UnsupportedCallbackException e) {
      throw new LoginException(e.toString());
    }
  }

  public boolean commit() {
    return succeeded;
  }

  public boolean abort() {
    // Abort clears the success flag exactly as logout does, and also returns true.
    return logout();
  }

  public boolean logout() {
    succeeded = false;
    return true;
  }
}
