/*
 * Pairs a printing's code, number and id with its image paths.
 */
package com.renvanix.fabvault

data class PrintingImageCandidate(
    val id: String,
    val code: String,
    val number: String,
    val paths: List<String>
)
