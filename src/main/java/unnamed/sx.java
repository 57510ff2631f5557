/*
 * An rx subclass that carries a handler k. B passes k and the element i to rw.c, and a non-null
 * result is handed to ap.q together with j.g().
 */
package unnamed;

public final class sx<E> extends rx<E> {
  public final ts<E, gr> k;

  @Override
  public void B() {
    ts<E, gr> handler = this.k;
    E element = this.i;
    tr context = j.g();
    xy undelivered = rw.c(handler, element, null);
    if (undelivered != null) {
      ap.q(context, undelivered);
    }
  }

  @Override
  public boolean u() {
    // B runs only after super.u() returns true.
    if (!super.u()) {
      return false;
    } else {
      this.B();
      return true;
    }
  }

  public sx(E element, ou<? super gr> cont, ts<? super E, gr> handler) {
    super(element, cont);
    this.k = (ts<E, gr>) handler;
  }
}
