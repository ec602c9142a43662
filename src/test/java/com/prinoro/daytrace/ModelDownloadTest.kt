/*
 * Tests the model download paths. These are a direct HTTPS download into filesDir/models with
 * progress events, HTTP failures, a DownloadManager job into the external files dir, and deleting
 * the model or its cache. Setup points HTTPS at a MockWebServer that acts as a tunnelling proxy
 * and presents a certificate for model-store.example. That certificate is trusted through the
 * JVM's trust-store properties, so the module's request for that host lands on loopback. Each test
 * runs at the 3 GB tier, whose file is gemma3-1b-it-int4.task, unless it sets another.
 */
package com.prinoro.daytrace

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = HostedModule(DayTraceAIModelModule())
    private val server = MockWebServer()
    private val modelBytes = ByteArray(200_000) { it.toByte() }
    private val modelsDir get() = File(app.filesDir, "models")

    @Before
    fun routeTheModelHostToALoopbackServer() {
        setRam(3L * 1024 * 1024 * 1024)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) }
        // Gives the active network the INTERNET capability, so a connectivity check on it finds
        // internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        // The subject alternative name lets hostname checks for model-store.example pass against
        // the loopback server.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("model-store.example").build()
        val trustStore = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("model-store", cert.certificate)
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // The JVM's default trust manager reads these properties when it builds its default SSL
        // context.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // tunnelProxy makes the server answer CONNECT and then speak TLS with this certificate.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), tunnelProxy = true)
        server.start()
        // Routes HTTPS connections that use the JVM's default proxy selector through the loopback
        // server.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    @After
    fun stopServer() {
        // Cleared so later tests in the same JVM are not sent to a stopped server or left using
        // the temporary trust store.
        listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType").forEach(System::clearProperty)
        server.shutdown()
    }

    /** The tunnel's CONNECT first, then the model host's responses on the same connection. */
    private fun serve(vararg responses: MockResponse) {
        // Answers the CONNECT, then switches that socket to TLS for the responses that follow.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        responses.forEach(server::enqueue)
    }

    @Test
    fun downloadModelSavesTheTierFileWithRisingProgress() {
        // The first response carries only the size in Content-Length, and the second carries the
        // bytes. They are served in the order the module makes its two requests.
        serve(MockResponse().setHeader("Content-Length", modelBytes.size), MockResponse().setBody(Buffer().write(modelBytes)))
        val path = host.call("downloadModel") as String
        assertEquals(File(modelsDir, "gemma3-1b-it-int4.task").absolutePath, path)
        assertArrayEquals(modelBytes, File(path).readBytes())
        val progress = host.eventsNamed("DayTraceDownloadProgress").map { it["progress"] as Double }
        // Progress never falls: sorting leaves the list unchanged.
        assertEquals(progress.sorted(), progress)
        assertEquals(0.0, progress.first(), 0.0)
        assertEquals(100.0, progress.last(), 0.0)
        // The first recorded request is the CONNECT. Its target shows the module asked for
        // model-store.example on port 443.
        assertEquals("model-store.example:443", server.takeRequest().requestLine.split(" ")[1])
    }

    @Test
    fun downloadModelRejectsTooLittleRamAndHttpErrors() {
        setRam(2L * 1024 * 1024 * 1024)
        // At 2 GB there is no model, so the download rejects with a message beginning
        // MODEL_UNAVAILABLE.
        assertTrue(host.rejection("downloadModel").message!!.startsWith("MODEL_UNAVAILABLE"))

        setRam(3L * 1024 * 1024 * 1024)
        // Two 404s, one for each request a download can make.
        serve(MockResponse().setResponseCode(404), MockResponse().setResponseCode(404))
        modelsDir.mkdirs()
        // A leftover .tmp from an earlier attempt must be gone after the failure, and no final
        // model file may appear.
        val stale = File(modelsDir, "gemma3-1b-it-int4.task.tmp").apply { writeText("stale") }
        val error = host.rejection("downloadModel")
        assertTrue(error.message, error.message!!.startsWith("DOWNLOAD_ERROR") && "404" in error.message!!)
        assertFalse(stale.exists())
        assertFalse(File(modelsDir, "gemma3-1b-it-int4.task").exists())
    }

    @Test
    fun backgroundDownloadIsSavedQueriedAndCancelled() {
        val id = host.call("startBackgroundDownload") as Long
        assertEquals(id, host.call("getSavedDownloadId"))

        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The shadow request lets the test set the status and byte counts that the module's query
        // will read.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id)).apply {
            assertEquals("https://model-store.example/gemma3-1b-it-int4.task", uri.toString())
            status = DownloadManager.STATUS_RUNNING
            totalSize = 400
            bytesSoFar = 100
        }
        // The id goes in as a Double, as it would from JavaScript. 100 of 400 bytes reads as 25.0.
        val progress = host.call("getDownloadProgress", id.toDouble()) as Map<*, *>
        assertEquals("running", progress["status"])
        assertEquals(25.0, progress["progress"])

        assertEquals(true, host.call("cancelDownload", id.toDouble()))
        assertEquals(0, shadowOf(dm).requestCount)
        // Cancelling removes the DownloadManager request and resets the saved id to -1.
        assertEquals(-1L, host.call("getSavedDownloadId"))
        // Here the id is passed as a Long. The removed request reports not_found.
        assertEquals("not_found", (host.call("getDownloadProgress", id) as Map<*, *>)["status"])
    }

    @Test
    fun backgroundDownloadSkipsAFullModelAlreadyInPlace() {
        val id = host.call("startBackgroundDownload") as Long
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // The background path saves into the external files dir, not filesDir as downloadModel
        // does.
        val model = File(app.getExternalFilesDir(null), "models/gemma3-1b-it-int4.task")
        // setLength makes a 100,000,000-byte file without writing it, which the module takes as a
        // full model.
        RandomAccessFile(model, "rw").use { it.setLength(100_000_000) }
        // With the model in place, the second start resolves -1 and sends exactly one
        // DownloadComplete event with the path.
        assertEquals(-1L, host.call("startBackgroundDownload"))
        assertEquals(mapOf("success" to true, "path" to model.absolutePath), host.eventsNamed("DayTraceDownloadComplete").single())
        // The finished download stays: removing it from DownloadManager would delete the model file.
        assertEquals(1, shadowOf(dm).requestCount)
    }

    @Test
    fun deleteModelRemovesTheFileAndCacheWhileClearModelCacheKeepsTheModel() {
        val model = File(modelsDir.apply { mkdirs() }, "gemma3-1b-it-int4.task").apply { writeText("weights") }
        val cache = File(app.cacheDir, "litert_model_cache").apply { mkdirs() }
        File(cache, "compiled.bin").writeText("cache")

        // clearModelCache empties cacheDir/litert_model_cache but leaves the model file.
        assertEquals(true, host.call("clearModelCache"))
        assertTrue(model.exists())
        assertFalse(File(cache, "compiled.bin").exists())

        // Recreated because clearing may have removed the directory itself.
        File(cache.apply { mkdirs() }, "compiled.bin").writeText("cache")
        assertEquals(true, host.call("deleteModel"))
        assertFalse(model.exists())
        assertFalse(File(cache, "compiled.bin").exists())
    }
}
