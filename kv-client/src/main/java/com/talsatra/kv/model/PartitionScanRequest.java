/*
 * Holds an immutable request to scan one partition, optionally narrowed by metadata attribute
 * filters. Callers get a Builder from newBuilder, set the partition and add filters in any order,
 * then call build, which hands the builder to the private constructor to snapshot its state.
 */
package com.talsatra.kv.model;

import java.util.HashSet;
import java.util.Set;

public final class PartitionScanRequest {
    private final String partition;
    private final Set<MetadataAttributeFilter> attributeFilters;

    private PartitionScanRequest(final Builder builder) {
        this.partition = builder.partition;
        // Set.copyOf yields an unmodifiable snapshot, so filters added to the builder after
        // build() do not reach this request, and a null filter added earlier makes build() throw
        // NullPointerException.
        this.attributeFilters = Set.copyOf(builder.attributeFilters);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPartition() {
        return partition;
    }

    public Set<MetadataAttributeFilter> getAttributeFilters() {
        return attributeFilters;
    }

    @Override
    public String toString() {
        return "PartitionScanRequest{" +
                "partition='" + partition + '\'' +
                ", attributeFilters=" + attributeFilters +
                '}';
    }

    public static class Builder {
        private String partition;
        /**
         * Being a HashSet, a filter equal to one already added is kept only once.
         */
        private final Set<MetadataAttributeFilter> attributeFilters = new HashSet<>();

        public Builder() {
            // empty default constructor
        }

        public Builder setPartition(final String partition) {
            this.partition = partition;
            return this;
        }

        public Builder addAttributeFilter(final MetadataAttributeFilter filter) {
            attributeFilters.add(filter);
            return this;
        }

        public Builder addAllAttributeFilters(final Set<MetadataAttributeFilter> filters) {
            attributeFilters.addAll(filters);
            return this;
        }

        public PartitionScanRequest build() {
            return new PartitionScanRequest(this);
        }
    }
}
