package com.king.shufflecatcards;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Names of the custom permissions this app declares.
   */
  public static final class permission {
    /**
     * customized permission for handling broadcast messages from c2dm
     */
    public static final String C2D_MESSAGE="com.king.shufflecatcards.permission.C2D_MESSAGE";
  }
}
