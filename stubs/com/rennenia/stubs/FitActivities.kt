// Stand-in storage for the platforms' stand-ins: accounts with passwords, and each account's FIT
// files as activities whose start time and distance are read from the file's session message.
package com.rennenia.stubs

import com.garmin.fit.Decode
import com.garmin.fit.MesgBroadcaster
import com.garmin.fit.SessionMesgListener
import java.util.concurrent.atomic.AtomicLong

class StoredActivity(val id: String, val title: String, val startMillis: Long, val distanceMeters: Double, val fit: ByteArray)

class StubAccount(var password: String) {
    val activities = mutableListOf<StoredActivity>()
    var token = ""
}

/** Accounts by user name, and the tokens they are logged in with. */
open class AccountBook {
    val accounts = mutableMapOf<String, StubAccount>()
    private val ids = AtomicLong(1000)

    @Synchronized
    fun addAccount(user: String, password: String): StubAccount = StubAccount(password).also { accounts[user] = it }

    @Synchronized
    fun login(user: String, password: String): StubAccount? {
        val account = accounts[user]?.takeIf { it.password == password } ?: return null
        if (account.token.isEmpty()) account.token = "tok-" + nextId() + "-" + user.hashCode().toUInt()
        return account
    }

    @Synchronized
    fun byToken(token: String): StubAccount? = accounts.values.firstOrNull { it.token.isNotEmpty() && it.token == token }

    fun nextId(): String = ids.incrementAndGet().toString()

    /** Stores a FIT file as a new activity of the account. */
    @Synchronized
    fun addFit(account: StubAccount, title: String, fit: ByteArray): StoredActivity {
        var start = 0L
        var distance = 0.0
        val broadcaster = MesgBroadcaster(Decode())
        broadcaster.addListener(SessionMesgListener { session ->
            start = session.startTime?.date?.time ?: 0L
            distance = session.totalDistance?.toDouble() ?: 0.0
        })
        broadcaster.run(fit.inputStream())
        return StoredActivity(nextId(), title, start, distance, fit).also { account.activities += it }
    }

    @Synchronized
    fun find(account: StubAccount, id: String): StoredActivity? = account.activities.firstOrNull { it.id == id }
}
