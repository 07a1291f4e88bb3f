package com.weldevex.shoppingscout;

/**
 *  Adding permissions from library projects.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.weldevex.shoppingscout.permission.C2D_MESSAGE";
  }
}
