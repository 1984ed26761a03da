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

    /**
     * Each constant is created once and reused on every recomposition, so the slots built from
     * them never receive a new lambda instance.
     */
    internal val requireAgreementAgainText: @Composable RowScope.() -> Unit = {
        Text(
            text = "REQUIRE AGREEMENT AGAIN",
            color = LegalText
        )
    }

    /**
     * The version line states which agreement text is displayed; the terms tie acceptance to the
     * version shown, so this label should change whenever the terms text changes.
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
            text = "Agreement 1.0.0  •  App 1.8.0",
            color = LegalMuted,
            fontSize = 12.sp
        )
    }

    /**
     * No color is set here, so the label takes the content color supplied by the enclosing row
     * scope.
     */
    internal val scanForControllerText: @Composable RowScope.() -> Unit = {
        Text(
            text = "SCAN FOR CONTROLLER",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Label text only; the connect action itself lives with whichever row scope receives this
     * content.
     */
    internal val connectButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "CONNECT",
            color = LegalText
        )
    }

    /**
     * This notice is shown in bold, unlike the muted terms text, so the risk statement stands out
     * above the full conditions.
     */
    internal val importantNoticeText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Launch Limit alters ignition operation and may control auxiliary methanol equipment. Incorrect installation, configuration or use can cause engine, drivetrain, exhaust, catalytic-converter, electrical, vehicle or personal injury damage. Use is entirely at the user's own risk.",
            color = LegalText,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The notice body is passed as the card content rather than inlined, so the card decides where
     * the body text is placed.
     */
    internal val importantNoticeItem: @Composable LazyItemScope.() -> Unit = {
        LegalCard(
            "IMPORTANT NOTICE",
            importantNoticeText
        )
    }

    /**
     * The fixed 330.dp height with its own vertical scroll keeps the long terms in a bounded box,
     * so the surrounding lazy list does not have to measure an unbounded child in its scroll
     * direction.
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
            // The lineHeight of 19.sp against 13.sp text spaces the clauses for reading; the
            // leading and trailing newlines pad the text inside the scrollable box.
            Text(
                text = "\n1. Product purpose and motorsport use. Launch Limit is an aftermarket performance controller intended for knowledgeable users. It can interrupt ignition-coil power and command auxiliary equipment. It is not an original vehicle-manufacturer safety system.\n\n2. Assumption of risk. The user understands that installation, configuration and operation may cause engine, transmission, clutch, drivetrain, exhaust, catalytic-converter, turbocharger, supercharger, electrical, fuel-system, methanol-system or other vehicle damage. Incorrect use may also cause fire, loss of vehicle control, bodily injury or death.\n\n3. Installation and verification. The product must be installed and tested by a competent person. Wiring, fusing, connectors, grounding, sensor selection, calibration, ignition-current capacity, methanol-system compatibility and the physical bypass must be verified for the specific vehicle before road or track use.\n\n4. User responsibility. The user is solely responsible for all settings, activation methods, RPM limits, cut durations, throttle thresholds, clutch thresholds, methanol conditions and safety checks. The user must stop using the system immediately if operation is abnormal.\n\n5. No warranty of vehicle compatibility. Vehicle wiring, sensors, ECU logic and electrical behaviour differ by model and modification level. No representation is made that the product is suitable for every vehicle or configuration.\n\n6. Limitation of liability. To the fullest extent permitted by applicable law, the developer, supplier, seller, installer and their representatives will not be liable for indirect, consequential, special or incidental loss; loss of use; loss of profits; racing or event loss; towing; recovery; repair; replacement; personal injury; or property damage arising from installation, configuration or use. Nothing in this agreement excludes liability that cannot lawfully be excluded.\n\n7. Indemnity. To the fullest extent permitted by law, the user agrees to indemnify the developer and supplier against claims arising from the user's installation, configuration, modification, resale or use of the product, except to the extent caused by liability that cannot lawfully be excluded.\n\n8. Road legality and insurance. The user is responsible for confirming compliance with road, emissions, vehicle-approval, insurance, warranty, motorsport and workplace requirements. The product must not be used where prohibited.\n\n9. Methanol safety. Methanol and water-methanol systems involve flammable or hazardous fluids, pressure, electrical loads and engine-damage risk. Launch Limit should command an appropriately protected external methanol controller or relay. The user must provide suitable low-level, flow, pressure and other safeguards where required.\n\n10. Data and privacy. The user authorises storage of the name, email address, signature, controller device ID, firmware/hardware details, acceptance time, agreement version and document integrity information for agreement evidence, product support, ownership records and legal compliance. Records will be stored in a restricted Launch Limit Google Drive account and must not be shared except for legitimate support, legal, regulatory or security purposes.\n\n11. Electronic signature. By checking the confirmation boxes and drawing a signature, the user confirms that the information supplied is correct, that the agreement was available to read, and that the electronic action is intended to constitute acceptance.\n\n12. Versioning. Acceptance applies to the agreement version displayed in this document. A later material revision may require new acceptance.\n",
                color = LegalMuted,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }
    }

    /**
     * Wraps the scrollable terms body in a titled card; it is a lazy-list item, so it is only
     * composed while it is on screen.
     */
    internal val termsItem: @Composable LazyItemScope.() -> Unit = {
        LegalCard(
            "TERMS AND CONDITIONS",
            termsText
        )
    }

    /**
     * These labels take no receiver scope, which matches the label slot of a text field rather
     * than a row or column.
     */
    internal val fullNameLabel: @Composable () -> Unit = {
        Text(text = "Full legal name")
    }

    internal val emailAddressLabel: @Composable () -> Unit = {
        Text(text = "Email address")
    }

    /**
     * Label for the control that clears the drawn signature; the terms treat the drawn signature
     * as part of electronic acceptance.
     */
    internal val clearSignatureText: @Composable RowScope.() -> Unit = {
        Text(
            text = "CLEAR SIGNATURE",
            color = LegalText
        )
    }
}
