package unnamed;

import java.util.TimeZone;

/**
 * Both fields are final and null, so DEFAULT carries the same data as any other instance.
 */
public class TimestampZone {
  /**
   * Timestamp, always null.
   */
  public final Long timestamp = null;

  /**
   * Time zone, always null.
   */
  public final TimeZone timeZone = null;

  /**
   * Instance with no data.
   */
  public static final TimestampZone DEFAULT = new TimestampZone(null, null);

  public TimestampZone(Long timestamp, TimeZone zone) {

  }
}
