/*
 * Unchecked IllegalStateException subtype for a key that failed at least one mutate condition; the
 * no-argument form uses a default message.
 */
package com.talsatra.kv.exceptions;

public final class KVStoreClientConditionalMutateException extends IllegalStateException {
  public KVStoreClientConditionalMutateException(String msg) {
    super(msg);
  }

  public KVStoreClientConditionalMutateException() {
    super("Key failed 1 or more mutate conditions");
  }
}
