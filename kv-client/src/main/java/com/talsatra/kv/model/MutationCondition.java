/*
 * Condition a mutation must satisfy, holding exactly one of four kinds: an attribute name for the
 * exists check, an attribute name for the not-exists check, a key-existence flag, or a nested
 * CompoundMutateCondition. fieldType tags which kind is set. Each Builder setter clears the
 * others, so the last one called wins, and typed getters throw IllegalStateException when asked
 * for another kind. Because a compound condition contains further MutationConditions, conditions
 * can nest to any depth.
 */
package com.talsatra.kv.model;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class MutationCondition {
  private final String keyAttributeExists;
  private final String keyAttributeNotExists;
  private final Boolean keyExists;
  private final CompoundMutateCondition compoundCondition;
  private final FieldType fieldType;

  public enum FieldType {
    KEY_ATTRIBUTE_EXISTS,
    KEY_ATTRIBUTE_NOT_EXISTS,
    KEY_EXISTS,
    COMPOUND_CONDITION,
    NONE
  }

  private MutationCondition(final Builder builder) {
    // Unlike KVStoreValue, a condition with no kind set cannot be built; this line throws
    // IllegalStateException.
    Preconditions.checkState(builder.fieldType != FieldType.NONE, "Must specify a condition");
    this.keyAttributeExists = builder.keyAttributeExists;
    this.keyAttributeNotExists = builder.keyAttributeNotExists;
    this.keyExists = builder.keyExists;
    this.compoundCondition = builder.compoundCondition;
    this.fieldType = builder.fieldType;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getKeyAttributeExists() {
    checkFieldType(FieldType.KEY_ATTRIBUTE_EXISTS);
    return keyAttributeExists;
  }

  public String getKeyAttributeNotExists() {
    checkFieldType(FieldType.KEY_ATTRIBUTE_NOT_EXISTS);
    return keyAttributeNotExists;
  }

  /**
   * Returns the boxed flag, which is null if setKeyExists(null) was called; the tag is still
   * KEY_EXISTS.
   */
  public Boolean getKeyExists() {
    checkFieldType(FieldType.KEY_EXISTS);
    return keyExists;
  }

  public CompoundMutateCondition getCompoundCondition() {
    checkFieldType(FieldType.COMPOUND_CONDITION);
    return compoundCondition;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  /**
   * These tag tests never throw, so callers can dispatch on them before calling a getter.
   */
  public boolean hasKeyAttributeExists() {
    return fieldType == FieldType.KEY_ATTRIBUTE_EXISTS;
  }

  public boolean hasKeyAttributeNotExists() {
    return fieldType == FieldType.KEY_ATTRIBUTE_NOT_EXISTS;
  }

  public boolean hasKeyExists() {
    return fieldType == FieldType.KEY_EXISTS;
  }

  public boolean hasCompoundCondition() {
    return fieldType == FieldType.COMPOUND_CONDITION;
  }

  /**
   * For example, getKeyExists on a KEY_ATTRIBUTE_EXISTS condition throws with both type names in
   * the message.
   */
  private void checkFieldType(final FieldType expectedType) {
    if (fieldType != expectedType) {
      throw new IllegalStateException(
          "Field is not set to " + expectedType + ". Current field type: " + fieldType);
    }
  }

  @Override
  public String toString() {
    return "MutationCondition{"
        + "keyAttributeExists='"
        + keyAttributeExists
        + '\''
        + ", keyAttributeNotExists='"
        + keyAttributeNotExists
        + '\''
        + ", keyExists="
        + keyExists
        + ", compoundCondition="
        + compoundCondition
        + ", fieldType="
        + fieldType
        + '}';
  }

  /**
   * Compares every slot plus the tag. Inactive slots are always null after clearFields, so in
   * practice this compares the tag and its one value.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MutationCondition that = (MutationCondition) o;
    // CompoundMutateCondition does not override equals, so compound conditions match only when
    // they are the same instance.
    return Objects.equals(keyAttributeExists, that.keyAttributeExists)
        && Objects.equals(keyAttributeNotExists, that.keyAttributeNotExists)
        && Objects.equals(keyExists, that.keyExists)
        && Objects.equals(compoundCondition, that.compoundCondition)
        && fieldType == that.fieldType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        keyAttributeExists, keyAttributeNotExists, keyExists, compoundCondition, fieldType);
  }

  /**
   * fieldType starts at NONE, so build fails until a setter runs.
   */
  public static class Builder {
    private String keyAttributeExists;
    private String keyAttributeNotExists;
    private Boolean keyExists;
    private CompoundMutateCondition compoundCondition;
    private FieldType fieldType = FieldType.NONE;

    /**
     * Example: setKeyExists(true) then setKeyAttributeExists("ttl") leaves keyExists null and the
     * tag KEY_ATTRIBUTE_EXISTS.
     */
    public Builder setKeyAttributeExists(final String keyAttributeExists) {
      clearFields();
      this.keyAttributeExists = keyAttributeExists;
      this.fieldType = FieldType.KEY_ATTRIBUTE_EXISTS;
      return this;
    }

    public Builder setKeyAttributeNotExists(final String keyAttributeNotExists) {
      clearFields();
      this.keyAttributeNotExists = keyAttributeNotExists;
      this.fieldType = FieldType.KEY_ATTRIBUTE_NOT_EXISTS;
      return this;
    }

    public Builder setKeyExists(final Boolean keyExists) {
      clearFields();
      this.keyExists = keyExists;
      this.fieldType = FieldType.KEY_EXISTS;
      return this;
    }

    /**
     * A null argument is accepted and still tagged COMPOUND_CONDITION; nothing here checks it.
     */
    public Builder setCompoundCondition(final CompoundMutateCondition compoundCondition) {
      clearFields();
      this.compoundCondition = compoundCondition;
      this.fieldType = FieldType.COMPOUND_CONDITION;
      return this;
    }

    /**
     * Also resets the tag, but every caller sets a new one right after.
     */
    private void clearFields() {
      this.keyAttributeExists = null;
      this.keyAttributeNotExists = null;
      this.keyExists = null;
      this.compoundCondition = null;
      this.fieldType = FieldType.NONE;
    }

    public MutationCondition build() {
      return new MutationCondition(this);
    }
  }
}
