/*
 * Runs LoginTask and GetAddressTask directly, without the helper, and checks what they leave in
 * TempStore and pass to their listeners. Each task is run to completion and the main looper is
 * drained, so the listener has been called before the asserts. On failure a task stores the HTTP
 * status or the exception text and clears the stored value.
 */
package com.elvavex.pfsprovision.Helpers

import android.os.AsyncTask
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.elvavex.pfsprovision.CHID
import com.elvavex.pfsprovision.PASSWORD
import com.elvavex.pfsprovision.USER
import com.elvavex.pfsprovision.startIssuerApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val api = startIssuerApi()
    private val url = api.apiUrl()
    private val context = RuntimeEnvironment.getApplication()
    private val store = TempStore(context)
    private val results = mutableListOf<Boolean>()

    @After
    fun stopApi() = api.stop()

    private fun run(task: AsyncTask<Void, Void, String>) {
        // get() blocks until the background work ends; the listener runs on the main thread, so
        // idle follows.
        task.execute(*emptyArray<Void>()).get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun login(password: String) = run(LoginTask(context, url, USER, password).apply {
        setOnLoginResponseReceivedListener { results += it }
    })

    private fun address(token: String, chid: String) = run(GetAddressTask(context, url, token, chid).apply {
        setOnAddrResponseReceivedListener { results += it }
    })

    @Test
    fun loginTaskStoresTheToken() {
        login(PASSWORD)
        assertEquals(listOf(true), results)
        assertEquals(36, store.token.length)
    }

    @Test
    fun loginTaskStoresWhyItFailed() {
        login("wrong")
        assertEquals("LoginTask response: 400", store.tokenError)
        api.stop()
        login(PASSWORD)
        // A refused connection is caught and stored as text, not thrown to the caller.
        assertTrue(store.tokenError, store.tokenError.startsWith("LoginTask Exception: "))
        assertEquals(listOf(false, false), results)
        assertEquals("", store.token)
    }

    @Test
    fun getAddressTaskStoresTheAddress() {
        // APITasks.LoginTask here returns the token string, which becomes the address request's
        // token.
        address(APITasks.LoginTask(context, url, USER, PASSWORD), CHID)
        assertEquals(listOf(true), results)
        assertTrue(store.addr, store.addr.contains("\"address1\":\"12 Harbour Street\""))
    }

    @Test
    fun getAddressTaskStoresWhyItFailed() {
        address(APITasks.LoginTask(context, url, USER, PASSWORD), "99999999")
        assertEquals("AddressTask response: 404", store.addrError)
        address("not-a-token", CHID)
        // A bad token gives 401, while an unknown chid gives 404.
        assertEquals("AddressTask response: 401", store.addrError)
        api.stop()
        address("not-a-token", CHID)
        assertTrue(store.addrError, store.addrError.startsWith("AddressTask Exception: "))
        assertEquals(listOf(false, false, false), results)
        assertEquals("", store.addr)
    }
}
