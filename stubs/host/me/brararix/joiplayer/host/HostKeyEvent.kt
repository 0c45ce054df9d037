// Host part: Robolectric does not give KeyEvent.keyCodeToString its platform names (it answers
// "66" where a device answers "KEYCODE_ENTER"); this shadow names each code after its KEYCODE_
// constant, as the platform does. Registered in src/test/resources/robolectric.properties.
package me.brararix.joiplayer.host

import android.view.KeyEvent
import java.lang.reflect.Modifier
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyEvent

@Implements(KeyEvent::class)
class HostKeyEvent : ShadowKeyEvent() {
    companion object {
        private val names: Map<Int, String> by lazy {
            KeyEvent::class.java.fields
                    .filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType && it.name.startsWith("KEYCODE_") }
                    .reversed()
                    .associate { it.getInt(null) to it.name.removePrefix("KEYCODE_") }
        }

        @JvmStatic
        @Implementation
        protected fun nativeKeyCodeToString(keyCode: Int): String? = names[keyCode]
    }
}
