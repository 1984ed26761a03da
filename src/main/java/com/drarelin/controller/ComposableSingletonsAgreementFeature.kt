/*
 * Holds ready-made composable lambdas for the agreement screen, each built once as a field so
 * callers pass the same instance instead of a new lambda on every recomposition. The receiver type
 * of each field decides where it can be placed: RowScope content for row slots, LazyItemScope
 * content for lazy list items, ColumnScope content for card bodies, and no receiver for plain
 * slots. The item fields hand a ColumnScope body such as importantNoticeText or termsText to
 * LegalCard together with a heading.
 */
package com.drarelin.controller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content used by the agreement screen.
object ComposableSingletonsAgreementFeature {

    internal val requireAgreementAgainText: @Composable RowScope.() -> Unit = {
        Text(
            text = "REQUIRE AGREEMENT AGAIN",
            color = LegalText
        )
    }

    /**
     * Shows the title, subtitle and a version line; the version line reads AGREEMENT_VERSION and
     * LAUNCH_LIMIT_APP_VERSION each time it composes.
     */
    internal val agreementTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "LAUNCH LIMIT",
            color = LegalText,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "User Agreement and Risk Acknowledgement",
            color = LegalRed,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Agreement $AGREEMENT_VERSION  •  App $LAUNCH_LIMIT_APP_VERSION",
            color = LegalMuted,
            fontSize = 12.sp
        )
    }

    internal val scanForControllerText: @Composable RowScope.() -> Unit = {
        Text(
            text = "SCAN FOR CONTROLLER",
            fontWeight = FontWeight.Bold
        )
    }

    internal val connectButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "CONNECT",
            color = LegalText
        )
    }

    /**
     * A single bold paragraph in LegalText colour, used only as the body of importantNoticeItem.
     */
    internal val importantNoticeText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Launch Limit alters ignition operation and may control auxiliary methanol equipment. Incorrect installation, configuration or use can cause engine, drivetrain, exhaust, catalytic-converter, electrical, vehicle or personal injury damage. Use is entirely at the user's own risk.",
            color = LegalText,
            fontWeight = FontWeight.Bold
        )
    }

    internal val importantNoticeItem: @Composable LazyItemScope.() -> Unit = {
        LegalCard(
            "IMPORTANT NOTICE",
            importantNoticeText
        )
    }

    /**
     * The fixed 330 dp height bounds the vertically scrolling column, so AGREEMENT_TEXT scrolls
     * inside the card. A vertical scroll nested in a lazy list without a bounded height fails at
     * measure time, so removing the height is not a layout-only change.
     */
    internal val termsText: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(330.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = AGREEMENT_TEXT,
                color = LegalMuted,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }
    }

    internal val termsItem: @Composable LazyItemScope.() -> Unit = {
        LegalCard(
            "TERMS AND CONDITIONS",
            termsText
        )
    }

    /**
     * Has no receiver, so it fits slots that take plain composable content; emailAddressLabel
     * follows the same pattern.
     */
    internal val fullNameLabel: @Composable () -> Unit = {
        Text(text = "Full legal name")
    }

    internal val emailAddressLabel: @Composable () -> Unit = {
        Text(text = "Email address")
    }

    internal val clearSignatureText: @Composable RowScope.() -> Unit = {
        Text(
            text = "CLEAR SIGNATURE",
            color = LegalText
        )
    }
}
