/*
 * Holds an immutable request to scan one partition restricted by a range prefix, optionally
 * narrowed by metadata attribute filters. A Builder collects the partition, the prefix and filters
 * in any order; build passes the builder to the private constructor, which checks and snapshots
 * its state. A request can be built only once both partition and prefix are set.
 */
package com.talsatra.kv.model;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class RangeScanRequest {
    private final String partition;
    private final String rangePrefix;

    private final Set<MetadataAttributeFilter> attributeFilters;

    private RangeScanRequest(final Builder builder) {
        // The checks run in order at build time, so with neither value set the
        // NullPointerException names the partition, not the range.
        this.partition = Objects.requireNonNull(builder.partition, "RangeScanRequest must specify a partition");
        this.rangePrefix = Objects.requireNonNull(builder.rangePrefix, "RangeScanRequest must specify a range");
        // Copying makes the filter set unmodifiable and detached from the builder; a null filter
        // added earlier fails here with NullPointerException.
        this.attributeFilters = Set.copyOf(builder.attributeFilters);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPartition() {
        return partition;
    }

    public String getRangePrefix() {
        return rangePrefix;
    }

    public Set<MetadataAttributeFilter> getAttributeFilters() {
        return attributeFilters;
    }

    @Override
    public String toString() {
        return "RangeScanRequest{" +
                "partition='" + partition + '\'' +
                ", rangePrefix='" + rangePrefix + '\'' +
                ", attributeFilters=" + attributeFilters +
                '}';
    }

    public static class Builder {
        private String partition;
        private String rangePrefix;

        private final Set<MetadataAttributeFilter> attributeFilters = new HashSet<>();

        public Builder() {
            // empty default constructor
        }

        public Builder setPartition(final String partition) {
            this.partition = partition;
            return this;
        }

        public Builder setRangePrefix(final String rangePrefix) {
            this.rangePrefix = rangePrefix;
            return this;
        }

        public Builder addAttributeFilter(final MetadataAttributeFilter filter) {
            attributeFilters.add(filter);
            return this;
        }

        /**
         * addAll into the HashSet drops filters equal to ones already present, and a null filters
         * argument throws NullPointerException.
         */
        public Builder addAllAttributeFilters(final Set<MetadataAttributeFilter> filters) {
            attributeFilters.addAll(filters);
            return this;
        }

        public RangeScanRequest build() {
            return new RangeScanRequest(this);
        }
    }
}
