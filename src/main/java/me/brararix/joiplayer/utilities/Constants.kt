package me.brararix.joiplayer.utilities

import android.view.KeyEvent

object Constants {
    /**
     * Every key name as KeyEvent.keyCodeToString gives it, without the "KEYCODE_" prefix.
     */
    val keyCodeStrings: List<String> = (1..KeyEvent.getMaxKeyCode())
            .map { KeyEvent.keyCodeToString(it) }
            .filter { it.startsWith("KEYCODE_") }
            .map { it.removePrefix("KEYCODE_") }
}
