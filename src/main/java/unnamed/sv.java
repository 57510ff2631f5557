/*
 * An abstract qv subclass whose subclasses must supply the Thread returned by w.
 */
package unnamed;

public abstract class sv extends qv {
  public abstract Thread w();
}
