/*
 * Declares three billing phase constants: billing, done and license error.
 */
package jp.jalnoren.familysmile;

enum BillingPhase
{
	PHASE_BILLING,
	PHASE_DONE,
	ERROR_LICENSE,
	;
}
