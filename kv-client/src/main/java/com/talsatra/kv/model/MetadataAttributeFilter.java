/*
 * Pairs a metadata attribute name with a ScanFilter value. build requires both, throwing
 * NullPointerException with a message naming the missing part. Both fields are final, so a built
 * filter cannot be repointed.
 */
package com.talsatra.kv.model;

import java.util.Objects;

public class MetadataAttributeFilter {
  private final String attributeName;
  private final ScanFilter filter;

  /**
   * The name is checked before the filter, so when both are missing the error mentions the
   * attribute.
   */
  private MetadataAttributeFilter(Builder builder) {
    this.attributeName =
        Objects.requireNonNull(
            builder.attributeName, "KeyAttributeFilter must specify an attribute");
    this.filter =
        Objects.requireNonNull(builder.filter, "KeyAttributeFilter must specify a filter type");
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getAttributeName() {
    return attributeName;
  }

  public ScanFilter getFilter() {
    return filter;
  }

  @Override
  public String toString() {
    return "KeyAttributeFilter{"
        + "attributeName='"
        + attributeName
        + '\''
        + ", filter="
        + filter
        + '}';
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MetadataAttributeFilter that = (MetadataAttributeFilter) o;
    // The name is compared with equals, while the filter is compared by reference with ==.
    return Objects.equals(attributeName, that.attributeName) && filter == that.filter;
  }

  @Override
  public int hashCode() {
    return Objects.hash(attributeName, filter);
  }

  public static class Builder {
    private String attributeName;
    private ScanFilter filter;

    /**
     * The setters only store values; nothing is validated until build.
     */
    public Builder setAttributeName(final String attributeName) {
      this.attributeName = attributeName;
      return this;
    }

    public Builder setFilter(final ScanFilter filter) {
      this.filter = filter;
      return this;
    }

    public MetadataAttributeFilter build() {
      return new MetadataAttributeFilter(this);
    }
  }
}
