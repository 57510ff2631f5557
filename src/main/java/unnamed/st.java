/*
 * An rt subclass giving each instance its own RandomThreadLocal in c.
 */
package unnamed;

public final class st extends rt {
  public final RandomThreadLocal c = new RandomThreadLocal();
}
