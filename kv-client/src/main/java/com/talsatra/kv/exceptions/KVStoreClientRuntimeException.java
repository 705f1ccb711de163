/*
 * RuntimeException subtype that always carries both a message and a cause.
 */
package com.talsatra.kv.exceptions;

public class KVStoreClientRuntimeException extends RuntimeException {
  public KVStoreClientRuntimeException(String message, Throwable t) {
    super(message, t);
  }
}
