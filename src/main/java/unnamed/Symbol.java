/*
 * Holds one piece of text, readable as a field and printed as itself.
 */
package unnamed;

public final class Symbol {

  public final String symbol;

  public Symbol(String text) {
    this.symbol = text;
  }

  @Override
  public String toString() {
    // Returns the constructor text unchanged.
    return symbol;
  }
}
