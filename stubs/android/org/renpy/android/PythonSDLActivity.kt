// Stand-in for the Ren'Py engine's org.renpy.android.PythonSDLActivity (an engine is not rebuilt
// here): a plain activity that shows the game and options it was started with.
package org.renpy.android

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class PythonSDLActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val text = extras?.keySet()?.sorted()?.joinToString("\n") { "$it = ${extras.get(it)}" } ?: ""
        setContentView(TextView(this).apply { this.text = "Ren'Py engine stand-in\n$text" })
    }
}
