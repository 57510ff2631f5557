/*
 * When x is called, takes the cancellation cause from the parent's n() and passes it on to the
 * child job j. If the child's h is 2 and its j is a gy, the cause is first offered to that gy's o;
 * otherwise, or if o returns false, the child's n is called with the cause, followed by p. i
 * forwards its argument to x and returns gr.a.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class ChildContinuation extends cw<aw> {
  public final pu<?> j;

  @Override
  public void x(Throwable e) {
    pu<?> child = this.j;
    aw parent = this.i;
    CancellationException cause = parent.n();
    boolean postponed = false;
    if (child.h == 2) {
      rr<?> delegate = child.j;
      gy dispatched = (gy) (!(delegate instanceof gy) ? null : delegate);
      if (dispatched != null) {
        // A true result from o skips the child's n and p calls below.
        postponed = dispatched.o(cause);
      }
    }
    if (!postponed) {
      child.n(cause);
      child.p();
    }
  }

  @Override
  public Object i(Object t1) {
    x((Throwable) t1);
    return gr.a;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("ChildContinuation[").append(j).append(']').toString();
  }

  public ChildContinuation(aw parent, pu<?> job) {
    super(parent);
    this.j = job;
  }
}
