/*
 * Behaves like a plain raw HashMap; the constructor only calls super, which gives the default
 * capacity.
 */
package jp.jalnoren.familysmile;

import java.util.HashMap;

/**
 * HashMapにアプリ独自の型を付けたクラス。
 */
final class ParamMap extends HashMap {

	/**
	 * コンストラクタ。
	 */
	public ParamMap() {
		super();
	}
}
