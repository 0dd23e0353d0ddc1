package com.lansalix.toeflrecorderandtimer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs what the main thread has due within the next [ms] of its clock. */
fun settle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Lets real timer threads and the main looper run side by side until [done] holds. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    // 50 tries of 20 ms each make about one second; the default 10 s is 500 tries.
    repeat(seconds * 50) {
        if (done()) return
        Thread.sleep(20)
        // Moves the looper clock by the same 20 ms that really passed.
        settle(20)
    }
    fail("timed out")
}

/** Types [input], if given, into the dialog on screen and presses its positive button. */
fun confirmDialog(input: String? = null) {
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    // Without input the field is left as it is, as for a plain confirm.
    input?.let { dialog.getInputField().setText(it) }
    dialog.getActionButton(WhichButton.POSITIVE).performClick()
    settle()
}

/**
 * Finds only fields declared on the exact runtime class, not on its superclasses.
 */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The view that shows [text], in this view or below it. */
fun View.withText(text: String): View? = when (this) {
    is TextView -> takeIf { it.text.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** FileProvider keeps an authority's roots for the process, but each test has its own storage. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
