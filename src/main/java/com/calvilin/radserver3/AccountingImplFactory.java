package com.calvilin.radserver3;

/**
 * Interface defining local accounting authentication factory.
 */
  public interface AccountingImplFactory {

		  public AccountingImpl createAccountingImpl();

}
