/*
 * Named value attached to a KVStoreKey as metadata. The Builder's setValue overloads wrap a plain
 * Java value in a KVStoreValue of the matching type, and each call replaces the previous value.
 * build requires both name and value, throwing NullPointerException with a message otherwise.
 * Equality compares the name and the wrapped value.
 */
package com.talsatra.kv.model;

import java.util.Objects;

public final class MetadataAttribute {
  private final String name;
  private final KVStoreValue value;

  private MetadataAttribute(Builder builder) {
    this(builder.name, builder.value);
  }

  private MetadataAttribute(String name, KVStoreValue value) {
    this.name = Objects.requireNonNull(name, "KeyAttribute must have a name");
    this.value = Objects.requireNonNull(value, "KeyAttribute must have a value");
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public KVStoreValue getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "KeyAttribute{" + "name='" + name + '\'' + ", value=" + value + '}';
  }

  /**
   * Relies on KVStoreValue.equals, so byte values compare by content rather than by array
   * identity.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MetadataAttribute that = (MetadataAttribute) o;
    return Objects.equals(name, that.name) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }

  public static class Builder {
    private String name;
    private KVStoreValue value;

    public Builder setName(final String name) {
      this.name = name;
      return this;
    }

    public Builder setValue(final KVStoreValue value) {
      this.value = value;
      return this;
    }

    /**
     * The overloads differ only in the KVStoreValue type they produce; setValue(5L) gives LONG
     * while setValue(true) gives BOOLEAN.
     */
    public Builder setValue(final Document value) {
      this.value = KVStoreValue.newBuilder().setDocumentValue(value).build();
      return this;
    }

    public Builder setValue(final String value) {
      this.value = KVStoreValue.newBuilder().setStringValue(value).build();
      return this;
    }

    /**
     * The primitive is boxed here, so this overload never stores a null boolean.
     */
    public Builder setValue(final boolean value) {
      this.value = KVStoreValue.newBuilder().setBooleanValue(value).build();
      return this;
    }

    public Builder setValue(final byte[] value) {
      this.value = KVStoreValue.newBuilder().setByteValue(value).build();
      return this;
    }

    /**
     * A null Long still builds a LONG-typed value, because the constructor's check rejects only a
     * null KVStoreValue.
     */
    public Builder setValue(final Long value) {
      this.value = KVStoreValue.newBuilder().setLongValue(value).build();
      return this;
    }

    public Builder setValue(final Double value) {
      this.value = KVStoreValue.newBuilder().setDoubleValue(value).build();
      return this;
    }

    public MetadataAttribute build() {
      return new MetadataAttribute(this);
    }
  }
}
