/*
 * Identifies a stored item by a partition string and a range string, plus an unordered set of
 * metadata attributes. The Builder accumulates fields, and build requires both partition and
 * range, throwing NullPointerException with a message when either is unset. Attributes are copied
 * into an unmodifiable set, so duplicates collapse and a null attribute fails at build.
 */
package com.talsatra.kv.model;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class KVStoreKey {
  private final String partition;
  private final String range;
  private final Set<MetadataAttribute> attributes;

  private KVStoreKey(final Builder builder) {
    this.partition = Objects.requireNonNull(builder.partition, "Key must have partition");
    this.range = Objects.requireNonNull(builder.range, "Key must have range");
    this.attributes = Set.copyOf(builder.attributes);
  }

  public String getPartition() {
    return partition;
  }

  public String getRange() {
    return range;
  }

  /**
   * The returned set is unmodifiable; adding to it throws UnsupportedOperationException.
   */
  public Set<MetadataAttribute> getAttributes() {
    return attributes;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public String toString() {
    return "Key{"
        + "partition='"
        + partition
        + '\''
        + ", range='"
        + range
        + '\''
        + ", attributes="
        + attributes
        + '}';
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final KVStoreKey key = (KVStoreKey) o;
    // All three parts count, so keys with equal partition and range but different attribute sets
    // are unequal.
    return Objects.equals(partition, key.partition)
        && Objects.equals(range, key.range)
        && Objects.equals(attributes, key.attributes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(partition, range, attributes);
  }

  public static class Builder {
    private final Set<MetadataAttribute> attributes = new HashSet<>();
    private String partition;
    private String range;

    public Builder setPartition(final String partition) {
      this.partition = partition;
      return this;
    }

    public Builder setRange(final String range) {
      this.range = range;
      return this;
    }

    public Builder addAttribute(final MetadataAttribute attribute) {
      attributes.add(attribute);
      return this;
    }

    /**
     * Adds to, rather than replaces, any attributes added earlier.
     */
    public Builder addAttributes(final List<MetadataAttribute> attributes) {
      this.attributes.addAll(attributes);
      return this;
    }

    public KVStoreKey build() {
      return new KVStoreKey(this);
    }
  }
}
