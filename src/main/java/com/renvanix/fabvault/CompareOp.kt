/*
 * Lists comparison modes for numeric stats, each paired with its shown label.
 */
package com.renvanix.fabvault

enum class CompareOp(val label: String) {
    Any("Any"),
    Equals("="),
    Gte(">="),
    Lte("<=")
}
