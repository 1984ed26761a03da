package com.drarelin.controller

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import java.io.File
import org.junit.Rule
import org.junit.rules.RuleChain
import com.drarelin.stubs.CloudBackendStub
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: MainActivity under Robolectric, with the stand-ins from stubs/. It waits out
 * the splash, runs the steps given in -Dsteps (separated by ';'), writes target/screen.png and
 * prints the texts on screen. Steps:
 *   click TEXT          tap the first node showing TEXT (scrolled into view); TEXT#2 taps
 *                       the second one
 *   type LABEL=VALUE    replace the text of the field labelled LABEL ({code} stands for the
 *                       code in the newest mail the cloud stand-in sent)
 *   set LABEL=VALUE     move the slider named LABEL to VALUE
 *   draw LABEL          draw a stroke across the node named LABEL
 *   tick N              tap the Nth checkbox or switch on screen
 *   show TEXT           scroll TEXT into view
 *   wait MS             let MS milliseconds pass
 *   print               print the texts on screen now
 * Run it through the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * FreshApp is not in this chain, so the app starts with whatever state it already has.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StandIns()).around(rule)

    @Test
    fun start() {
        val ui = AppDriver(rule)
        ui.pass(3_200)
        // Number of mails already printed, so each step prints only new ones.
        var mailSeen = 0
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { raw ->
            val step = raw.replace("{code}", CloudBackendStub.lastResetCode().orEmpty())
            println("> $step")
            val word = step.substringBefore(' ')
            // A step with no space gets an empty rest, as with print.
            val rest = step.substringAfter(' ', "")
            when (word) {
                "click" -> ui.click(rest)
                "type" -> ui.type(rest.substringBefore('='), rest.substringAfter('='))
                "set" -> ui.slide(rest.substringBefore('='), rest.substringAfter('=').toFloat())
                "draw" -> ui.draw(rest)
                "tick" -> ui.tick(rest.toInt())
                "show" -> ui.find(rest, inView = true)
                "wait" -> ui.pass(rest.toLong())
                "print" -> ui.texts().forEach { println("  $it") }
                else -> error("Unknown step: $step")
            }
            // A short pause after each step, so any mail the step causes is sent before it is
            // printed.
            ui.pass(100)
            CloudBackendStub.mail.drop(mailSeen).forEach { println("  [mail to ${it.to}] ${it.subject}: ${it.body}") }
            mailSeen = CloudBackendStub.mail.size
        }
        val shot = ui.screenshot(File("target/screen.png"))
        println("Screenshot: ${shot.path}")
        println("Texts on screen:")
        ui.texts().forEach { println("  $it") }
    }
}

/** Drives the running app the way a person would; the start and the tests share it. */
class AppDriver(private val rule: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>) {
    init {
        // Time moves only through pass(): under Robolectric a text field in a dialog window keeps
        // asking for frames, and an advancing clock would never let the app count as idle.
        rule.mainClock.autoAdvance = false
    }

    /** Lets time pass: the app's clock and the real one (stand-ins answer on their own threads). */
    fun pass(ms: Long) {
        // Time passes in slices of at most 50 ms; for example 120 becomes 50, 50 and 20.
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            // Real sleep lets backends answering on their own threads finish; the compose clock
            // and main looper then move by the same step.
            Thread.sleep(step)
            rule.mainClock.advanceTimeBy(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
            left -= step
        }
    }

    /**
     * The first node showing the text (or named by it). When none is composed yet, or a touch must
     * land on it, the lists are scrolled to it first; scrolling waits for frames, so the clock runs
     * meanwhile.
     */
    fun find(text: String, byDescription: Boolean = false, inView: Boolean = false): androidx.compose.ui.test.SemanticsNodeInteraction {
        val matcher = if (byDescription) hasContentDescription(text) else hasText(text)
        // atLeastOneRootRequired is false, so the check doesn't throw before any window is
        // composed.
        if (inView || rule.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty()) {
            // Scrolling waits for frames, and they come only while the clock advances on its own;
            // it is stopped again afterwards.
            rule.mainClock.autoAdvance = true
            // Every scrollable list is tried; failures are ignored because the node may be in
            // another list.
            rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
                runCatching { rule.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }
            }
            rule.mainClock.autoAdvance = false
        }
        return rule.onAllNodes(matcher).onFirst()
    }

    /** True when a node shows the text, after the lists are scrolled to it. */
    fun sees(text: String): Boolean = runCatching { find(text).fetchSemanticsNode() }.isSuccess

    fun click(text: String) {
        // A "#n" suffix selects the nth match; without '#', or with a non-number after it, the
        // whole text is matched and the first node used.
        val nth = text.substringAfterLast('#', "1").toIntOrNull()
        // find runs first to scroll the text into view, then the nth match, counted from 1, is
        // taken from all nodes.
        val node = if (nth == null || !text.contains('#')) find(text) else find(text.substringBeforeLast('#')).let {
            rule.onAllNodes(hasText(text.substringBeforeLast('#')))[nth - 1]
        }
        val semantics = node.fetchSemanticsNode()
        // The semantic click is used when the node has one; otherwise a touch is sent.
        if (semantics.config.getOrNull(SemanticsActions.OnClick) != null) node.performSemanticsAction(SemanticsActions.OnClick) else node.performClick()
        pass(200)
    }

    fun type(label: String, value: String) {
        find(label).performTextReplacement(value)
        pass(100)
    }

    fun slide(label: String, value: Float) {
        // Sliders are matched by content description and moved through SetProgress.
        find(label, byDescription = true).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        pass(100)
    }

    /** Creates Ann Driver's account on the DEVICE screen. */
    fun register(email: String = "ann@example.com") {
        click("DEVICE")
        click("REGISTER")
        type("FULL NAME", "Ann Driver")
        type("EMAIL", email)
        type("PASSWORD", "correct-horse-1")
        click("CREATE ACCOUNT")
        pass(800)
    }

    /** SCAN and CONNECT on DEVICE; withReceipt first saves an agreement receipt for the controller. */
    fun connectController(withReceipt: Boolean = true) {
        if (withReceipt) {
            AgreementStore.save(rule.activity, AgreementReceipt("1.0.0", com.drarelin.stubs.ControllerStandIn.DEVICE_ID, "Ann Driver", "ann@example.com", "2026-12-01T10:00:00Z", "AGR-0001", "FILE-0001", "ab"))
        }
        click("DEVICE")
        click("SCAN")
        click("CONNECT")
        pass(1_200)
    }

    fun tick(n: Int) {
        // The nth toggleable counts from 1 across the whole tree, dialogs included, without
        // scrolling.
        rule.onAllNodes(isToggleable())[n - 1].performSemanticsAction(SemanticsActions.OnClick)
        pass(100)
    }

    fun draw(label: String) {
        find(label, byDescription = true, inView = true).performTouchInput {
            // One diagonal stroke from 10% across and 70% down to 90% across and 30% down, taking
            // 300 ms.
            swipe(Offset(width * 0.1f, height * 0.7f), Offset(width * 0.9f, height * 0.3f), 300)
        }
        pass(100)
    }

    /** Every text and field value on screen, in layout order, dialogs included. */
    fun texts(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap { walk(it) }

    private fun walk(node: SemanticsNode): List<String> {
        // Field values are added only when not empty, and blank texts are dropped.
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
        return own.filter { it.isNotBlank() } + node.children.flatMap { walk(it) }
    }

    fun screenshot(file: File): File {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // parentFile is null for a bare file name, so no directory is created then.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
