/*
 * Deprecated callback contract with show and hide notifications for implementers.
 */
package unnamed;

@Deprecated
public interface StateListener {
    void show();

    void hide();
}
