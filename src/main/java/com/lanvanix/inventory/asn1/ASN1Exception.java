/*
 * Checked exception thrown by the ASN.1 decoding and writing code.
 */
package com.lanvanix.inventory.asn1;

public class ASN1Exception extends Exception {
    public ASN1Exception() {
    }

    public ASN1Exception(String errorMessage) {
        super(errorMessage);
    }
}
