/*
 * Gives OutreachRiskClass a describe() text equal to its constant name.
 */
@file:JvmName("OutreachReviewPackageKt")

package app.host.hq

import app.shared.domain.OutreachRiskClass

fun OutreachRiskClass.describe(): String = name
