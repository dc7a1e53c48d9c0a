package aca.registration;

import android.content.Context;

/**
 * AcaCredentialCheckTask is a Runnable implementation for
 * Aca Controller
 */
public class AcaCredentialCheckTask implements Runnable {
  public final AcaController controller;

  /**
   * AcaCredentialCheckTask Constructor.
   */
  public AcaCredentialCheckTask(AcaController controller) {
    this.controller = controller;
  }

  /**
   * Overridden run method for generating
   * new naiString and password and triggering new http call.
   */
  @Override
  public void run() {
    Context context = controller.context;
    // The checker is created on the first run and then reused by every later task.
    if (AcaCredentialChecker.instance == null) {
      AcaCredentialChecker.instance = new AcaCredentialChecker(context);
    }
    // An empty status means no usable result, and handleCredentialStatus then does nothing.
    String credentialStatus = AcaCredentialChecker.instance.performAcaCredentialCheck();
    controller.handleCredentialStatus(credentialStatus);
  }
}
