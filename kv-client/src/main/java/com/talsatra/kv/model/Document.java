/*
 * Immutable map of named KVStoreValue entries, which may themselves hold nested documents. The
 * Builder's putContent overloads wrap each plain Java value in a KVStoreValue of the matching
 * type. Putting the same key again replaces the earlier entry. build copies the map with
 * Map.copyOf, so the result is unmodifiable and detached from the builder.
 */
package com.talsatra.kv.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class Document {
  private final Map<String, KVStoreValue> content;

  /**
   * Map.copyOf fails on a null key or a null KVStoreValue. A KVStoreValue that wraps a null, as
   * putContent(key, (String) null) makes, still passes.
   */
  private Document(final Builder builder) {
    this(Map.copyOf(builder.content));
  }

  private Document(final Map<String, KVStoreValue> content) {
    this.content = Objects.requireNonNull(content);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public Map<String, KVStoreValue> getContent() {
    return content;
  }

  @Override
  public String toString() {
    return "Document{" + "content=" + content + '}';
  }

  /**
   * Equality depends only on the content map, so two documents built from the same entries in any
   * order are equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Document document = (Document) o;
    return Objects.equals(content, document.content);
  }

  @Override
  public int hashCode() {
    return Objects.hash(content);
  }

  public static class Builder {
    private final Map<String, KVStoreValue> content = new HashMap<>();

    public Builder putContent(final String key, final KVStoreValue value) {
      content.put(key, value);
      return this;
    }

    public Builder putContent(final String key, final String value) {
      content.put(key, KVStoreValue.newBuilder().setStringValue(value).build());
      return this;
    }

    public Builder putContent(final String key, final boolean value) {
      content.put(key, KVStoreValue.newBuilder().setBooleanValue(value).build());
      return this;
    }

    public Builder putContent(final String key, final byte[] value) {
      content.put(key, KVStoreValue.newBuilder().setByteValue(value).build());
      return this;
    }

    public Builder putContent(final String key, final Long value) {
      content.put(key, KVStoreValue.newBuilder().setLongValue(value).build());
      return this;
    }

    public Builder putContent(final String key, final Double value) {
      content.put(key, KVStoreValue.newBuilder().setDoubleValue(value).build());
      return this;
    }

    public Builder putContent(final String key, final Document value) {
      content.put(key, KVStoreValue.newBuilder().setDocumentValue(value).build());
      return this;
    }

    /**
     * Entries in the argument overwrite existing builder entries that have the same key.
     */
    public Builder putAllContent(final Map<String, KVStoreValue> content) {
      this.content.putAll(content);
      return this;
    }

    public Document build() {
      return new Document(this);
    }
  }
}
