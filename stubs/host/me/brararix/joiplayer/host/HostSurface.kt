// Host part: the video player clears its surface to black through EGL, which Robolectric has no
// library for (EGLImpl's natives are missing, so the call throws UnsatisfiedLinkError). On this
// host the clear does nothing, as nothing is drawn. Registered, with the player's package, in
// src/test/resources/robolectric.properties.
package me.brararix.joiplayer.host

import com.devbrackets.android.exomedia.core.video.surface.BaseSurfaceEnvelope
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BaseSurfaceEnvelope::class)
class HostSurface {
    @Implementation
    protected fun clearSurface() {}
}
