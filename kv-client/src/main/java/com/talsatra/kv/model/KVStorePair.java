/*
 * Immutable key-value record whose compact constructor rejects a null key or a null value.
 */
package com.talsatra.kv.model;

import java.util.Objects;

public record KVStorePair(KVStoreKey key, KVStoreValue value) {

  public KVStorePair {
    Objects.requireNonNull(key);
    Objects.requireNonNull(value);
  }
}
