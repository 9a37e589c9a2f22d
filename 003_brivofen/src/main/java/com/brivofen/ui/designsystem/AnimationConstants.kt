/*
 * Collects the durations, scale factors, spring parameters and easing curves used by the Compose
 * UI into one object. The values are nested per screen or component, so a value is read by a
 * qualified path such as AnimationConstants.UiAnimation.FADE_DURATION_MS. All durations are in
 * milliseconds. Values typed Int match the durationMillis parameter of Compose tween, while those
 * with the L suffix are Long, the type kotlinx.coroutines delay takes, so moving a value between
 * the two uses needs a conversion or a type change. Nothing here holds state.
 */
package com.brivofen.ui.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.Easing

/**
 * The nested objects work as namespaces, which lets KillSwitchAnimation and ReferralIntroAnimation
 * both define TAP_APPEAR_MS, TAP_PRESS_MS and TAP_RELEASE_MS without clashing. Numbers are const
 * val and get inlined at each use site. Easings uses a plain val because a CubicBezierEasing
 * instance cannot be a compile-time constant, so those curves are built once, when Easings is
 * first accessed.
 */
object AnimationConstants {

    // ── NavBar ────────────────────────────────────────────────────────────

    object NavBarAnimation {
        /**
         * The indicator slide lasts 300 ms, the same length as UiAnimation.FADE_DURATION_MS, but
         * the two are separate constants and changing one leaves the other as it is.
         */
        const val INDICATOR_SLIDE_DURATION_MS = 300
        /**
         * The scale factors here multiply the item's normal size: a 24 dp icon becomes 23.04 dp at
         * 0.96 while pressed and 25.92 dp at SELECTED_SCALE's 1.08. This value equals
         * UiAnimation.PRESS_SCALE_CTA but is an independent constant.
         */
        const val PRESS_SCALE = 0.96f
        const val SELECTED_SCALE = 1.08f
    }

    // ── UI / Buttons ──────────────────────────────────────────────────────

    object UiAnimation {
        /** Centros de entrada (mapa, badge, paneles). */
        const val FADE_DURATION_MS = 300
        /** Velocidad de salida (más rápido para no competir con la siguiente pantalla). */
        const val EXIT_FAST_MS = 120
        /** Migración de tinte. */
        const val TINT_MS = 140
        /** Press scale en superficies neutras (swap/pick/card). */
        const val PRESS_SCALE_SURFACE = 0.98f
        /** Press scale en CTAs. */
        const val PRESS_SCALE_CTA = 0.96f
        /** Duración del press (fase down). */
        const val PRESS_DOWN_MS = 100
        /** Duración del release (fase up). */
        const val PRESS_RELEASE_MS = 160
        /**
         * At 100 ms this fade is one third of FADE_DURATION_MS's 300 ms and the same length as
         * PRESS_DOWN_MS.
         */
        const val REDUCED_FADE_MS = 100
        /** Revelar un panel de detalle al seleccionar (selección ⇒ aparición debajo). */
        const val REVEAL_DURATION_MS = 320
        /** Entrada en cascada de secciones/filas. */
        const val STAGGER_STEP_MS = 60
        /** Cascada más ágil para listas largas. */
        const val LIST_STAGGER_MS = 40
        /** Sacudida de rechazo. */
        const val SHAKE_DURATION_MS = 300
        /** Respiración del botón CONNECT en idle/protected en Home. */
        const val IDLE_BREATH_MS = 2400
        /** Reveal del contenido de la pantalla cuando se estabiliza el color. */
        const val CONTENT_REVEAL_MS = 220
        /** Al volver a Home con desconexión: ocultar contenido con alpha (sin tocar el mapa). */
        const val CONTENT_FADE_OUT_MS = 160
    }

    // ── Pop ───────────────────────────────────────────────────────────────

    object PopAnimation {
        /**
         * Stiffness for Compose spring specs; 300 lies between the library's Spring.StiffnessLow
         * (200) and Spring.StiffnessMediumLow (400), and a higher value makes the motion settle
         * sooner.
         */
        const val STIFFNESS: Float = 300f
        /**
         * Damping ratios below 1 make the spring overshoot its target before it settles.
         * DAMPING_BOUNCY's 0.55 overshoots more than this 0.7, and a ratio of 1 or more would
         * remove the bounce entirely.
         */
        const val DAMPING_GENTLE: Float = 0.7f
        const val DAMPING_BOUNCY: Float = 0.55f
    }

    // ── Notification ──────────────────────────────────────────────────────

    object NotificationAnimation {
        /**
         * The 360 ms arrival matches KillSwitchAnimation.SCREEN_ENTER_MS and
         * ReferralIntroAnimation.PUSH_DROP_MS, yet each of these is edited on its own.
         */
        const val ARRIVAL_MS = 360
        /** Delay between the phone showing and the push landing. */
        const val PHONE_TO_PUSH_MS = 160L
    }

    // ── Kill-Switch tutorial ──────────────────────────────────────────────

    object KillSwitchAnimation {
        /** Entry of the tutorial stage. */
        const val SCREEN_ENTER_MS = 360
        /** Hold on the list render before the cursor acts on the toggle. */
        const val LIST_HOLD_MS = 700L
        /** Cursor materialises at its resting position and travels to the toggle. */
        const val TAP_APPEAR_MS = 260
        /** Press-down phase of the tap. */
        const val TAP_PRESS_MS = 110
        /** Release phase. */
        const val TAP_RELEASE_MS = 260
        /** Push popup drops in after contact. */
        const val PUSH_MS = 400
        /** Toggle flip. */
        const val TOGGLE_MS = 240
        /** Hold between tap #1 (activate) and tap #2 (deactivate). */
        const val BETWEEN_TOGGLES_MS = 220L
        /** Hold on the final frame (loop restarts after this). */
        const val DONE_HOLD_MS = 1800L
        /** Fade out before the replay. */
        const val LOOP_FADE_MS = 260
    }

    // ── Widget guide ──────────────────────────────────────────────────────

    object WidgetGuideAnimation {
        /** Hold on the phone + widget face after it materialises. */
        const val HOLD_MS = 550L
        /** Vertical lift of the widget from the phone. */
        const val LIFT_MS = 280
        /** Morph duration. */
        const val MORPH_MS = 420
        /** Hold on the larger widget after the morph. */
        const val BEAT_MS = 700L
        /** Idle pause at the end of every loop before the scene reloads. */
        const val IDLE_RESUME_MS = 4000L
        /** Caption fade between the two states. */
        const val CAPTION_FADE_MS = 200
    }

    // ── Wizard (onboarding) ───────────────────────────────────────────────

    object WizardAnimation {
        /** Horizontal slide between wizard steps. */
        const val STEP_SLIDE_MS = 280
        /** Progress-bar fill transition. */
        const val PROGRESS_FILL_MS = 320
    }

    // ── Referral invite tutorial ──────────────────────────────────────────

    object ReferralIntroAnimation {
        /** Pause before the opening starts. */
        const val OPENING_HOLD_MS = 400L
        /** Opening bubble pop-in. */
        const val POP_FADE_MS = 220
        /** Hold on the question. */
        const val QUESTION_HOLD_MS = 700L
        /** Reply rise-in. */
        const val REPLY_RISE_MS = 380
        /** Wait between the reply landing and the ticks kicking in. */
        const val TICKS_DELAY_MS = 240L
        /** Per-tick fade-in. */
        const val TICKS_FADE_MS = 200
        /** Hold after the last tick. */
        const val BONUS_HOLD_MS = 800L
        /** Cursor materialises at its resting position and travels to Invite. */
        const val TAP_APPEAR_MS = 260
        /** Press-down. */
        const val TAP_PRESS_MS = 110
        /** Release. */
        const val TAP_RELEASE_MS = 260
        /** Push drops in above the share row. */
        const val PUSH_DROP_MS = 360
        /** Hold between push accept and count-up start. */
        const val PUSH_TO_COUNTER_MS = 240L
        /** Final counter count-up. */
        const val COUNT_UP_MS = 600
        /** Hold on the engaged final state. */
        const val RESULT_HOLD_MS = 1800L
        /** Cross-fade before the replay. */
        const val LOOP_FADE_MS = 260
    }

    // ── Connection ────────────────────────────────────────────────────────

    object ConnectionAnimation {
        /** Duración mínima del estado transitorio (ms). */
        const val MIN_DURATION_MS = 1200L

        /** Duración máxima del estado transitorio (ms). */
        const val MAX_DURATION_MS = 2400L

        /** Crossfade entre estados del botón y textos de cabecera. */
        const val STATE_CROSSFADE_MS = 180

        /** Crossfade del emblema vectorial asociado al estado de conexión. */
        const val EMBLEM_CROSSFADE_MS = 150
    }

    // ── Camera ────────────────────────────────────────────────────────────

    object CameraAnimation {
        /**
         * Three tiers rising from 400 to 1000 ms; the medium tier is 1.75 times the quick one (700
         * / 400).
         */
        const val QUICK_TRANSITION_MS = 400
        const val MEDIUM_TRANSITION_MS = 700
        /**
         * One full second, 2.5 times QUICK_TRANSITION_MS.
         */
        const val SLOW_TRANSITION_MS = 1000
    }

    // ── Easings ───────────────────────────────────────────────────────────

    object Easings {
        /**
         * Salida enérgica: arranca rápido y frena largo (ease-out fuerte).
         * Equivale a `cubic-bezier(0.23, 1, 0.32, 1)`.
         */
        val Out: Easing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

        /**
         * Entrada y salida suaves con extremos frenados (ease-in-out fuerte).
         * Para reveals de área (crossfade de contenido).
         */
        val InOut: Easing = CubicBezierEasing(0.77f, 0f, 0.175f, 1f)

        /** Transiciones de tinte (ease estándar). */
        val Tint: Easing = Ease

        /**
         * Recorrido de mapa: desaceleración, `cubic-bezier(0, 0, 0.25, 1)`.
         */
        val MapFlight: Easing = CubicBezierEasing(0f, 0f, 0.25f, 1f)

        // Lower-case spellings of the same curves, with JVM names apart from the getters above.
        @get:JvmName("out") val out: Easing = Out
        @get:JvmName("inOut") val inOut: Easing = InOut
        @get:JvmName("tint") val tint: Easing = Tint
        @get:JvmName("mapFlight") val mapFlight: Easing = MapFlight
    }
}
