package com.drarelin.controller

import org.junit.rules.ExternalResource

/**
 * Robolectric keeps one class loader for many tests, so the app's singletons would carry one
 * test's account, vehicles and update state into the next. Before each test they are made to load
 * again from the new (empty) application, as on a fresh install.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        // These are static fields of the Kotlin objects, hence the null receiver; a null context
        // makes each object load again.
        for ((owner, field) in listOf(DrareLinAccount to "context", CarProfileManager to "context", DrareLinUpdateManager to "appContext")) {
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // The manifest is a delegated property, so its backing MutableState is reached through the
        // $delegate field and emptied.
        @Suppress("UNCHECKED_CAST")
        (DrareLinUpdateManager.javaClass.getDeclaredField("manifest\$delegate").apply { isAccessible = true }.get(null)
            as androidx.compose.runtime.MutableState<DrareLinUpdateManifest?>).value = null
        // Clears what is held in memory, which nulling the contexts does not.
        CarProfileManager.clear()
        LoggingCreditManager.clear()
        DrareLinUpdateManager.closeUpdateCentre()
    }
}

/** The start and the cloud and controller tests: the app runs against the stand-ins in stubs/. */
class StandIns : ExternalResource() {
    override fun before() {
        com.drarelin.stubs.CloudBackendStub.start()
        com.drarelin.stubs.ControllerStandIn.install()
    }

    override fun after() = com.drarelin.stubs.CloudBackendStub.stop()
}
