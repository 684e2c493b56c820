/*
 * Declares the app's JPUSH_MESSAGE permission name as a string constant.
 */
package com.norneza.wxy_smartcontrol;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.norneza.wxy_smartcontrol.permission.JPUSH_MESSAGE";
  }
}
