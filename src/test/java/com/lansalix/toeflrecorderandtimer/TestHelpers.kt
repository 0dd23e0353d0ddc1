package com.lansalix.toeflrecorderandtimer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs what the main thread has due within the next [ms] of its clock. */
fun settle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Lets real timer threads and the main looper run side by side until [done] holds. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    repeat(seconds * 50) {
        if (done()) return
        Thread.sleep(20)
        settle(20)
    }
    fail("timed out")
}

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
