/*
 * An empty interface with no methods; implementing it adds only a type.
 */
package jp.jalnoren.familysmile;

interface Marker {
}
