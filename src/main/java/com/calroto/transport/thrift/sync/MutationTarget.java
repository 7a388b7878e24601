package com.calroto.transport.thrift.sync;

public enum MutationTarget {
  EVENT(1),
  STREAM(2);

  private final int value;

  private MutationTarget(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value.
   * @return null if the value is not found.
   */
  public static MutationTarget findByValue(int value) { 
    switch (value) {
      case 1:
        return EVENT;
      case 2:
        return STREAM;
      default:
        return null;
    }
  }
}
