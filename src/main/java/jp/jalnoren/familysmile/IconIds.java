/*
 * Holds a single drawable resource id in a public static array.
 */
package jp.jalnoren.familysmile;

public final class IconIds {

  public static final int ICON_IDS[] = {
      R.drawable.icon};
}
