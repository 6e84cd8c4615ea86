/*
 * An exception that carries a BillingResult, made of a response code and a message. Each
 * constructor passes on to the last one, which uses the result's getInfo() text as the exception
 * message.
 */
package com.garlevel.zpassword.bitmap;

/** Exception that carries a BillingResult */
public class VaultException extends Exception {
    BillingResult info;
    public VaultException(int response, String message) {
        this(new BillingResult(response, message));
    }
    public VaultException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
    /**
     * No cause is recorded.
     */
    public VaultException(BillingResult info) {
        this(info, null);
    }
    public VaultException(BillingResult info, Exception cause) {
        super(info.getInfo(), cause);
        this.info = info;
    }
    public BillingResult getInfo() {
        return this.info;
    }
}
