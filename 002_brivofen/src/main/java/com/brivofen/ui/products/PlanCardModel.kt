/*
 * Display data for one plan card; price, per-month amount and savings are nullable.
 */
package com.brivofen.ui.products

data class PlanCardModel(
    val id: String,
    val periodDays: Int,
    val price: String?,
    val perMonthAmount: String?,
    val savingsPercent: Int?,
)
