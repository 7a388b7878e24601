package com.calroto.transport.thrift.sync;

public enum RecipientStatus {
  DELIVERED(1),
  READ(2);

  private final int value;

  private RecipientStatus(int value) {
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
  public static RecipientStatus findByValue(int value) { 
    switch (value) {
      case 1:
        return DELIVERED;
      case 2:
        return READ;
      default:
        return null;
    }
  }
}
