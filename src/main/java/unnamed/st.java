package unnamed;

public final class st extends rt {
  /**
   * Through c, each thread gets its own Random, created on its first use.
   */
  public final st$a c = new st$a();
}
