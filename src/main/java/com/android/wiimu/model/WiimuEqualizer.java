/*
 * Lists the equalizer modes, with the null mode first so its ordinal is 0.
 */
package com.android.wiimu.model;

public enum WiimuEqualizer {
	wiimu_eq_mode_null,
	wiimu_eq_mode_classic, wiimu_eq_mode_popular, wiimu_eq_mode_jazzy, wiimu_eq_mode_vocal
}
