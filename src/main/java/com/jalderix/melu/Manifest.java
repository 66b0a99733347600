package com.jalderix.melu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission names for this app; C2D_MESSAGE carries the application id as its prefix.
   */
  public static final class permission {
    /**
     * Permission required to receive messages
     */
    public static final String C2D_MESSAGE = "com.jalderix.telekom.melu.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "android.permission.MAPS_RECEIVE";
  }
}
