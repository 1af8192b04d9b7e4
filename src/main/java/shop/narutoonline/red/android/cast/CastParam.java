/*
 * Immutable pair that holds a key and a value as given.
 */
package shop.narutoonline.red.android.cast;

public final class CastParam {
  public final String key;
  public final String value;

  public CastParam(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
