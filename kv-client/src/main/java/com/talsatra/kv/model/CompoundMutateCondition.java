/*
 * Groups mutation conditions under one AND or OR operator. The Builder gathers conditions in a
 * HashSet, so adding an equal condition twice keeps one. build validates the input: a missing
 * operator throws NullPointerException and an empty set throws IllegalStateException. The built
 * object holds an unmodifiable copy, so later builder changes do not reach it.
 */
package com.talsatra.kv.model;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CompoundMutateCondition {
  private final LogicalOperator operator;
  private final Set<MutationCondition> conditions;

  private CompoundMutateCondition(final Builder builder) {
    this.operator =
        Objects.requireNonNull(
            builder.operator, "CompoundMutateCondition must specify an operator");
    // Set.copyOf throws on a null element, so a null passed to addCondition fails here, before the
    // emptiness check.
    this.conditions = Set.copyOf(builder.conditions);
    Preconditions.checkState(
        !conditions.isEmpty(), "Must specify at least 1 condition for a CompoundMutateCondition");
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public Set<MutationCondition> getConditions() {
    return conditions;
  }

  @Override
  public String toString() {
    return "CompoundMutateCondition{"
        + "operator="
        + operator
        + ", conditions="
        + conditions
        + '}';
  }

  public static class Builder {
    private final Set<MutationCondition> conditions = new HashSet<>();
    private LogicalOperator operator;

    public Builder setOperator(final LogicalOperator operator) {
      this.operator = operator;
      return this;
    }

    public Builder addCondition(final MutationCondition condition) {
      conditions.add(condition);
      return this;
    }

    /**
     * A null array element makes List.of throw at once, before anything is added.
     */
    public Builder addConditions(final MutationCondition... conditions) {
      this.conditions.addAll(List.of(conditions));
      return this;
    }

    public CompoundMutateCondition build() {
      return new CompoundMutateCondition(this);
    }
  }
}
