/*
 * An interface with no members, so implementing it adds no methods.
 */
package jp.jalnoren.familysmile;

interface EmptyMarker {}
