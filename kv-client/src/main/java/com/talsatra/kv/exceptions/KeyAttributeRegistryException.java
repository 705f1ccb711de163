/*
 * Message-only illegal-argument exception, caught by any KVStoreClientIllegalArgumentsException
 * handler.
 */
package com.talsatra.kv.exceptions;

public class KeyAttributeRegistryException extends KVStoreClientIllegalArgumentsException {
  public KeyAttributeRegistryException(String msg) {
    super(msg);
  }
}
