/*
 * Holds only a ping's value; the other constructor arguments are dropped.
 */
package app.scan;

public class PingSample {


  public int value;

  public PingSample(long timestamp, long replyDelay, int value, int status) {
    this.value = value;
  }
}
