/*
 * Declares e and o over rr values, a constant b of 0, and a singleton nested a.
 */
package unnamed;

public interface sr extends tr.a {
  int b = begin$b();

  static int begin$b() {
    return 0;
  }

  void e(rr<?> continuation);

  <T> rr<T> o(rr<? super T> continuation);

  final class a implements tr.b<sr> {
    public static final sr.a a = new sr.a();
  }
}
