package unnamed;

public final class sy {

  public final String a;

  public sy(String text) {
    this.a = text;
  }

  @Override
  public String toString() {
    // Returns the constructor text unchanged.
    return a;
  }
}
