/*
 * Hands out consecutive ids from a positive seed: seed 5 gives 5, 6, 7.
 */
package com.tornetia.smartcare.android.t3.helpers;

public final class IdGenerator {
  private int currentId;

  public IdGenerator(int startAtId) {
    if (startAtId <= 0) {
      throw new IllegalArgumentException("seed is not valid");
    }

    currentId = startAtId;
  }

  public int getId() {
    return currentId++;
  }
}
