/*
 * Lists the services that clients are cached under; EPEX is its only constant.
 */
package com.talsatra.kv;

public enum KVStoreClientService {
  EPEX
}
