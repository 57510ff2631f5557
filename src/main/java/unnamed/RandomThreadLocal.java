/*
 * Gives each thread that calls get a Random of its own.
 */
package unnamed;

import java.util.Random;

public final class RandomThreadLocal extends ThreadLocal {
  @Override
  public Object initialValue() {
    // Runs once per thread on first get, so threads never share a Random.
    return new Random();
  }
}
