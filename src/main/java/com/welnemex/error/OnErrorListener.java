/*
 * Receives one VariableException; the type parameter lets a listener accept only a narrower
 * subclass.
 */
package com.welnemex.error;

public interface OnErrorListener<T extends VariableException> {
    void onError(T e);
}
