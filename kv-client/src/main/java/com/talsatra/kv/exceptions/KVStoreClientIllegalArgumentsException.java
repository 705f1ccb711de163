/*
 * Unchecked IllegalArgumentException subtype for invalid client arguments, with or without a
 * cause.
 */
package com.talsatra.kv.exceptions;

public class KVStoreClientIllegalArgumentsException extends IllegalArgumentException {
  public KVStoreClientIllegalArgumentsException(String msg) {
    super(msg);
  }

  public KVStoreClientIllegalArgumentsException(String msg, Throwable t) {
    super(msg, t);
  }
}
