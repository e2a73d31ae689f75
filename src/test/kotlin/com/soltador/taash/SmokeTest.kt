package com.soltador.taash

import com.soltador.taash.TestSupport.idle
import com.soltador.taash.activities.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Before fun reset() = TestSupport.resetServer()

    @Test fun signedInWithPhoneReachesMenu() {
        TestSupport.languageChosen()
        val contest = TestSupport.seedContest()
        val user = TestSupport.signIn("smoke@example.com")
        TestSupport.linkPhone("+919876500001")
        TestSupport.seedUser(user, contest)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idle(2000)
        assertEquals("com.soltador.taash.activities.GameMenuActivity", shadowOf(launch).nextStartedActivity.component!!.className)
    }
}
