package app.host.commercial

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode

// Checks the requested payment channel against the device platform and receipt details,
// then picks the channel to use.
internal fun validateAndResolveStorePaymentChannel(
    platformRes: StoreDevicePlatformResolution,
    rawPaymentChannel: String?,
    isFreeOffer: Boolean,
    verificationReceiptId: String?,
    billingModelOrCycle: String?
): StorePaymentChannelValidationResult {
    // Normalizes before any comparison, so " native_google_play_receipt " matches its constant,
    // and a blank or whitespace-only value becomes null, meaning no channel was requested.
    val channel = rawPaymentChannel?.trim()?.uppercase()?.takeIf { it.isNotBlank() }

    // This is checked before hasMobileConflict, so an iOS/Android clash gets these errors even
    // when a web platform is also involved.
    if (platformRes.hasCrossMobileConflict) {
        val isNativeChannel = channel in setOf(
            "NATIVE_APPLE_APP_STORE_RECEIPT",
            "NATIVE_GOOGLE_PLAY_RECEIPT"
        )
        // An explicit non-native channel gets 403. A native channel or no channel falls through to
        // the 422 platform-conflict error below.
        if (!isNativeChannel && channel != null) {
            return StorePaymentChannelValidationResult(
                status = HttpStatusCode.Forbidden,
                errorResponse = ErrorResponse(
                    error = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                    message = "Apple App Store and Google Play digital-goods rules prohibit external Revolut checkout on mobile storefronts."
                )
            )
        }
        return StorePaymentChannelValidationResult(
            status = HttpStatusCode.UnprocessableEntity,
            errorResponse = ErrorResponse(
                error = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                message = "Conflicting iOS and Android devicePlatform values were supplied across headers, query parameters, and request body."
            )
        )
    }

    // Any channel, including none or a native receipt, is rejected here with 403.
    if (platformRes.hasMobileConflict) {
        return StorePaymentChannelValidationResult(
            status = HttpStatusCode.Forbidden,
            errorResponse = ErrorResponse(
                error = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                message = "Apple App Store and Google Play digital-goods rules prohibit overriding a mobile storefront devicePlatform with a web or desktop platform."
            )
        )
    }

    return when {
        platformRes.isIos() -> {
            // The wrong-store receipt is rejected before the free-offer shortcut, so even a free
            // offer fails with it.
            if (channel == "NATIVE_GOOGLE_PLAY_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    status = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        error = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_GOOGLE_PLAY_RECEIPT requires an Android devicePlatform (ANDROID or ANDROID_PLAY_STORE)."
                    )
                )
            }
            // On a paid offer, FREE or FREE_ACTIVATION does not match here and ends in the 403
            // below rather than a 422.
            if (isFreeOffer && (channel == null || channel == "FREE" || channel == "FREE_ACTIVATION")) {
                return StorePaymentChannelValidationResult("FREE_ACTIVATION")
            }
            if (channel == "NATIVE_APPLE_APP_STORE_RECEIPT") {
                // Free offers may use the native channel with no receipt ID. Paid offers need a
                // non-blank one.
                if (!isFreeOffer && verificationReceiptId.isNullOrBlank()) {
                    return StorePaymentChannelValidationResult(
                        status = HttpStatusCode.UnprocessableEntity,
                        errorResponse = ErrorResponse(
                            error = "NATIVE_RECEIPT_VERIFICATION_REQUIRED",
                            message = "Paid native Apple App Store purchases require a non-blank verificationReceiptId."
                        )
                    )
                }
                StorePaymentChannelValidationResult("NATIVE_APPLE_APP_STORE_RECEIPT")
            } else {
                // Reached by any other channel, including null on a paid offer, since mobile has
                // no default external checkout.
                StorePaymentChannelValidationResult(
                    status = HttpStatusCode.Forbidden,
                    errorResponse = ErrorResponse(
                        error = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                        message = "Apple App Store and Google Play digital-goods rules prohibit external Revolut checkout on mobile storefronts."
                    )
                )
            }
        }

        platformRes.isAndroid() -> {
            if (channel == "NATIVE_APPLE_APP_STORE_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    status = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        error = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_APPLE_APP_STORE_RECEIPT requires an iOS devicePlatform (IOS or IOS_APP_STORE)."
                    )
                )
            }
            // On a paid offer, FREE or FREE_ACTIVATION does not match here and ends in the 403
            // below rather than a 422.
            if (isFreeOffer && (channel == null || channel == "FREE" || channel == "FREE_ACTIVATION")) {
                return StorePaymentChannelValidationResult("FREE_ACTIVATION")
            }
            if (channel == "NATIVE_GOOGLE_PLAY_RECEIPT") {
                if (!isFreeOffer && verificationReceiptId.isNullOrBlank()) {
                    return StorePaymentChannelValidationResult(
                        status = HttpStatusCode.UnprocessableEntity,
                        errorResponse = ErrorResponse(
                            error = "NATIVE_RECEIPT_VERIFICATION_REQUIRED",
                            message = "Paid native Google Play purchases require a non-blank verificationReceiptId."
                        )
                    )
                }
                StorePaymentChannelValidationResult("NATIVE_GOOGLE_PLAY_RECEIPT")
            } else {
                StorePaymentChannelValidationResult(
                    status = HttpStatusCode.Forbidden,
                    errorResponse = ErrorResponse(
                        error = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                        message = "Apple App Store and Google Play digital-goods rules prohibit external Revolut checkout on mobile storefronts."
                    )
                )
            }
        }

        else -> {
            // Web and desktop platforms never accept either native store receipt.
            if (channel == "NATIVE_APPLE_APP_STORE_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    status = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        error = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_APPLE_APP_STORE_RECEIPT requires an iOS devicePlatform (IOS or IOS_APP_STORE)."
                    )
                )
            }
            if (channel == "NATIVE_GOOGLE_PLAY_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    status = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        error = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_GOOGLE_PLAY_RECEIPT requires an Android devicePlatform (ANDROID or ANDROID_PLAY_STORE)."
                    )
                )
            }

            // Reject explicit attempts to select FREE/FREE_ACTIVATION channels for paid products
            if (!isFreeOffer && (channel == "FREE" || channel == "FREE_ACTIVATION")) {
                return StorePaymentChannelValidationResult(
                    status = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        error = "INVALID_PAYMENT_CHANNEL",
                        message = "FREE_ACTIVATION is only permitted for free marketplace offers."
                    )
                )
            }

            // Free offers win first. "REVOLUT" counts the same as no channel, so " revolut " and
            // null both resolve through defaultRevolutChannelForBilling.
            val resolved = when {
                isFreeOffer && (channel == null || channel == "FREE" || channel == "FREE_ACTIVATION") -> "FREE_ACTIVATION"
                // Any other explicit channel is returned in its normalized uppercase form.
                channel != null && channel != "REVOLUT" -> channel
                else -> defaultRevolutChannelForBilling(billingModelOrCycle)
            }
            StorePaymentChannelValidationResult(resolved)
        }
    }
}
