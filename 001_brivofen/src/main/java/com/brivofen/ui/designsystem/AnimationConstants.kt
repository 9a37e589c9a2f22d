package com.brivofen.ui.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.Easing

/**
 * Shared animation tuning constants: durations, easings and spring values
 * used across the app's motion, grouped by feature.
 */
object AnimationConstants {

    // ── Easing vocabulary ────────────────────────────────────────────────────
    // Four named curves make up the easing vocabulary.
    object Easings {
        /** Default ease-out for enters and reveals. */
        val Out: Easing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

        /** Ease-in-out: symmetric, on-screen transitions and shared movement. */
        val InOut: Easing = CubicBezierEasing(0.77f, 0f, 0.175f, 1f)

        /** Standard ease for small icon / content tints. */
        val Tint: Easing = Ease

        /** Map-only: a gentle start that settles quickly at the end. */
        val MapFlight: Easing = CubicBezierEasing(0f, 0f, 0.25f, 1f)
    }

    // ── Map camera ───────────────────────────────────────────────────────────
    // Camera transition durations (ms).
    object CameraAnimation {
        /** A small, quick nudge. */
        const val QUICK_TRANSITION_MS = 400
        /** A moderate glide. */
        const val MEDIUM_TRANSITION_MS = 700
        /** A long, distance-travelling flight. */
        const val SLOW_TRANSITION_MS = 1000
    }

    // ── Connection orb glide ─────────────────────────────────────────────────
    object ConnectionAnimation {
        /** Shortest glide. */
        const val MIN_DURATION_MS = 1200L
        /** Longest glide. */
        const val MAX_DURATION_MS = 2400L

        /** A short opacity crossfade between connection states. */
        const val STATE_CROSSFADE_MS = 180
        /** Emblem crossfade duration. */
        const val EMBLEM_CROSSFADE_MS = 150
    }

    // ── Bottom nav ───────────────────────────────────────────────────────────
    object NavBarAnimation {
        /** Indicator slide between tabs. */
        const val INDICATOR_SLIDE_DURATION_MS = 300
        /** Press-to-scale: the tab squeezes to this factor on tap-down… */
        const val PRESS_SCALE = 0.96f
        /** …and reads at this factor when selected. */
        const val SELECTED_SCALE = 1.08f
    }

    // ── Shared UI primitives ─────────────────────────────────────────────────
    object UiAnimation {
        /** Content fade / shared-element crossfade. */
        const val FADE_DURATION_MS = 300
        /** A quicker out-fade. */
        const val EXIT_FAST_MS = 120
        /** Icon / content tint transitions. */
        const val TINT_MS = 140
        /** Generic press-down for content surfaces & floating chips. */
        const val PRESS_SCALE_SURFACE = 0.98f
        /** Firmer press-down for CTAs, icon buttons, and hero targets. */
        const val PRESS_SCALE_CTA = 0.96f
        /** Press squeeze-in (down to pressed). */
        const val PRESS_DOWN_MS = 100
        /** Press release spring-back (up to rest). */
        const val PRESS_RELEASE_MS = 160
        /** Reduced-motion fade. */
        const val REDUCED_FADE_MS = 100
        /** Section enter / reveal fade. */
        const val REVEAL_DURATION_MS = 320
        /** Stagger step between revealed items. */
        const val STAGGER_STEP_MS = 60
        /** Tight per-row stagger inside scrolling lists. */
        const val LIST_STAGGER_MS = 40
        /** Error-shake tween. */
        const val SHAKE_DURATION_MS = 300
        /** Idle "breathing" cycle. */
        const val IDLE_BREATH_MS = 2400
        /** State-swap: incoming content enters over this, outgoing fades over the next. */
        const val CONTENT_REVEAL_MS = 220
        /**
         * Outgoing fade, 60 ms shorter than the 220 ms reveal above.
         */
        const val CONTENT_FADE_OUT_MS = 160
    }

    // ── Spring & pop ─────────────────────────────────────────────────────────
    object PopAnimation {
        /** Default spring stiffness. */
        const val STIFFNESS = 300f
        /** Soft settle — low bounce. */
        const val DAMPING_GENTLE = 0.7f
        /** Bouncy pop-in. */
        const val DAMPING_BOUNCY = 0.55f
    }

    // ── Onboarding notifications ─────────────────────────────────────────────
    object NotificationAnimation {
        /** Push slide-up + fade-in. */
        const val ARRIVAL_MS = 360
        /** Pause between the phone and the push. */
        const val PHONE_TO_PUSH_MS = 160L
    }

    // ── Kill-switch onboarding sequence ──────────────────────────────────────
    object KillSwitchAnimation {
        /**
         * Screen entry. It is the same 360 ms as NotificationAnimation.ARRIVAL_MS but a separate
         * constant, so retuning one leaves the other alone.
         */
        const val SCREEN_ENTER_MS = 360

        /** How long the list sits before the tap. */
        const val LIST_HOLD_MS = 700L

        /** The tap cadence: the cursor fades in, presses, and lifts. */
        const val TAP_APPEAR_MS = 260
        /**
         * Press is the shortest beat: appear, press and release together take 260 + 110 + 260 =
         * 630 ms.
         */
        const val TAP_PRESS_MS = 110
        /**
         * Release mirrors TAP_APPEAR_MS at 260 ms.
         */
        const val TAP_RELEASE_MS = 260

        /**
         * Push duration. Tween lengths here are Int, while holds and pauses carry an L and are
         * Long.
         */
        const val PUSH_MS = 400

        /** A switch flip. */
        const val TOGGLE_MS = 240

        /** The pause between two toggles. */
        const val BETWEEN_TOGGLES_MS = 220L

        /** A settled hold at the end, before looping. */
        const val DONE_HOLD_MS = 1800L
        /**
         * Loop fade. With DONE_HOLD_MS ahead of it, the settled end lasts 1800 + 260 = 2060 ms.
         */
        const val LOOP_FADE_MS = 260
    }

    // ── Referral onboarding sequence ─────────────────────────────────────────
    /** The referral intro sequence's timing beats. */
    object ReferralIntroAnimation {
        /**
         * Opening pause, a Long like the other holds.
         */
        const val OPENING_HOLD_MS = 400L
        const val POP_FADE_MS = 220

        /**
         * How long the question sits before the reply rises.
         */
        const val QUESTION_HOLD_MS = 700L
        /** The reply block rising into place. */
        const val REPLY_RISE_MS = 380

        /**
         * Delay before the ticks appear, then a 200 ms fade: 440 ms in all.
         */
        const val TICKS_DELAY_MS = 240L
        const val TICKS_FADE_MS = 200

        /**
         * Bonus hold before the tap, 100 ms longer than KillSwitchAnimation.LIST_HOLD_MS (800 vs
         * 700).
         */
        const val BONUS_HOLD_MS = 800L
        /**
         * Same 260/110/260 tap cadence as KillSwitchAnimation, declared separately so each
         * sequence can be retuned alone.
         */
        const val TAP_APPEAR_MS = 260
        const val TAP_PRESS_MS = 110
        const val TAP_RELEASE_MS = 260

        /** The push's downward flight. */
        const val PUSH_DROP_MS = 360
        /** The pause between the push landing and the counter starting. */
        const val PUSH_TO_COUNTER_MS = 240L
        /** The bonus amount ticking up. */
        const val COUNT_UP_MS = 600
        /**
         * Final hold on the result, matching KillSwitchAnimation.DONE_HOLD_MS at 1800 ms.
         */
        const val RESULT_HOLD_MS = 1800L
        /**
         * Loop fade, 260 ms as in the kill-switch sequence.
         */
        const val LOOP_FADE_MS = 260
    }

    // ── Wizard & verdict ─────────────────────────────────────────────────────
    object WizardAnimation {
        /** Directional step slide. */
        const val STEP_SLIDE_MS = 280
        /** The progress-bar fill. */
        const val PROGRESS_FILL_MS = 320
    }
}
