/*
 * HashSet subclass that adds nothing beyond a no-argument constructor.
 */
package jp.jalnoren.familysmile.appwatch;

import java.util.HashSet;

final class ObjectHashSet<E> extends HashSet<E> {
  public ObjectHashSet() {
  }
}
