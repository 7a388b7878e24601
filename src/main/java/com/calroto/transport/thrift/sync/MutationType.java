package com.calroto.transport.thrift.sync;

/**
 * Types of Mutations that are possible
 */
public enum MutationType {
  DELETE(1);

  private final int value;

  private MutationType(int value) {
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
  public static MutationType findByValue(int value) { 
    switch (value) {
      case 1:
        return DELETE;
      default:
        return null;
    }
  }
}
