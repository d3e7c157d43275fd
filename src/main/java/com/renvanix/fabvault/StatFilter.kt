/*
 * Pairs a comparison operator with a string value, both with defaults.
 */
package com.renvanix.fabvault

/**
 * Data class, so filters with equal op and value compare equal.
 */
data class StatFilter(val op: CompareOp = CompareOp.Any, val value: String = "")
