/*
 * HashMap subclass that adds nothing beyond a no-argument constructor.
 */
package jp.jalnoren.familysmile.appwatch;

import java.util.HashMap;

final class ObjectHashMap<K, V> extends HashMap<K, V> {
  public ObjectHashMap() {
  }
}
