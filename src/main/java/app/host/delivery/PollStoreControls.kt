package app.host.delivery

import kotlinx.coroutines.delay

// Re-checks the store controls every 250 ms until cancelled.
internal suspend fun DeliveryWorkerRuntime.pollStoreControls() {
    // Runs until cancelled, because delay throws on cancellation.
    while (true) {
        store.controls()
        delay(250)
    }
}
