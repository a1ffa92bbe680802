package com.dravevel.resource.investigation.verification

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.dravevel.resource.investigation.verification.net.RobustRepository
import com.dravevel.resource.investigation.verification.ui.LoginActivity
import com.dravevel.resource.investigation.verification.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

/** The stand-in server of stubs/, started once on a free port, with every address of the app pointed at it. */
object StandIn {
    const val PHONE = "13800000001"

    var server: StubServer = StubServer(0, File("stubs/server")).also {
        it.start()
        System.setProperty(RobustRepository.SERVER_PROPERTY, "http://localhost:${it.port()}")
    }
        private set

    /** Runs the block with the server down, as with no network, then starts it again on its port with its data afresh. */
    fun offline(block: () -> Unit) {
        val port = server.port()
        server.stop()
        try {
            block()
        } finally {
            server = StubServer(port, File("stubs/server")).also { it.start() }
        }
    }

    /** Runs the main looper until the condition holds: answers come back on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    fun launch(): LoginActivity {
        server
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<LoginActivity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Asks for an SMS code on the login screen, as a user does, and returns the code from the server's log. */
    fun askCode(login: LoginActivity, phone: String): String {
        login.findViewById<TextView>(R.id.et_account).text = phone
        login.findViewById<TextView>(R.id.verifyCode).performClick()
        // the countdown starts once the server has answered
        waitFor("the SMS code") { runCatching { login.subscribe }.isSuccess }
        return server.codeFor(phone)!!
    }

    /** Logs in with phone and SMS code and returns the intent that opens the home screen. */
    fun logIn(phone: String = PHONE): Intent {
        val login = launch()
        login.findViewById<TextView>(R.id.et_verify).text = askCode(login, phone)
        login.findViewById<TextView>(R.id.btn_login).performClick()
        return nextStarted(login)
    }

    /** Logs in and opens the home screen, which stores the user's venue and name. */
    fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, logIn()).setup().get()
        waitFor("the greeting") { main.findViewById<TextView>(R.id.tv_dep).text.isNotEmpty() }
        return main
    }

    fun nextStarted(activity: Activity): Intent {
        var intent: Intent? = null
        waitFor("an activity to start") { shadowOf(activity).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }
}
