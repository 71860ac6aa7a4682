/*
 * The foreground service that listens to the Dial. It finds the Dial over BLE (straight to
 * Prefs.lastDialAddress when known, else a scan for DialProtocol.SERVICE), connects, asks for the
 * MTU, discovers services, reads INFO and keeps only a Dial whose hardware id the account claims;
 * then it enables EVENT notifications through the CCCD and plays each notified cue line. While the
 * Dial is not listening and Prefs.netFallback is on, a NetLink brings cue lines from the server
 * instead. Every change lands in the status StateFlow, which MainActivity pushes to the page. All
 * state changes on the main thread; PCM is written to one AudioTrack on an audio thread.
 */
package com.welvaren.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Instance state is read and changed only on the main thread: GATT callbacks, retries and the
 * alarm loop are all posted to main, and TTS clip fetches resume there. The exceptions are track
 * and epoch, which the audio executor also reads, so both are volatile. The status flow and the
 * running reference live in the companion, so the page can read a status even when no instance
 * exists.
 */
class DialService : Service() {

    /**
     * A session moves from Searching to Connecting to Listening, and any drop goes back to
     * Searching through search(). Off is only the default of Status(), which onDestroy restores.
     */
    enum class Phase { Off, Searching, Connecting, Listening }

    /** What the page is shown. Status() is the resting state, while the service is not running. */
    data class Status(
        val phase: Phase = Phase.Off,
        val firmware: String? = null,
        val lastCue: String? = null,
        /** The internet link is connected. */
        val net: Boolean = false,
        val bluetoothOff: Boolean = false,
        /** The server refused the token on the internet link. */
        val netRefused: Boolean = false,
    ) {
        /** Cues come over the internet link, which syncNet keeps up only while no Dial listens. */
        val viaNet: Boolean get() = net
    }

    /**
     * These are set in onCreate before search() runs. The system calls onCreate before
     * onStartCommand, so syncNet never sees them unset.
     */
    private lateinit var prefs: Prefs
    private lateinit var link: NetLink
    private lateinit var tts: TextToSpeech
    /**
     * Every delayed task runs on this handler: the Bluetooth retry, the alarm repeat and the GATT
     * callbacks. onDestroy clears all of them with a single call.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Coroutines for TTS clips resume here on main. Cancelling the scope in onDestroy keeps their
     * continuations from writing or speaking after the service ends.
     */
    private val scope = MainScope()

    /**
     * This is the current connection. Each callback compares its own gatt against this one, so a
     * closed or replaced connection can no longer change state.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * While set, scan results are acted on and stopScan has work to do. It is cleared as soon as
     * the first match arrives, so later results are ignored.
     */
    private var scanning = false
    /** Addresses of Dials that the account does not claim; skipped until the next start. */
    private val rejected = mutableSetOf<String>()
    /**
     * onAuthExpired from NetLink sets this, and syncNet then keeps the link stopped. Only
     * onStartCommand clears it.
     */
    private var authExpired = false

    /**
     * This becomes true only when the TextToSpeech engine reports SUCCESS.
     */
    private var ttsReady = false
    /**
     * Lines that arrive before the engine is ready wait here. On success they are spoken in order;
     * on failure they are dropped. STOP also empties the list.
     */
    private val pendingSpeech = mutableListOf<String>()

    /**
     * With a single thread, PCM writes reach the track in the order they were queued and never
     * overlap.
     */
    private val audio = Executors.newSingleThreadExecutor()
    /**
     * The first write on the audio thread creates the track, and every later write reuses it until
     * onDestroy releases it.
     */
    @Volatile private var track: AudioTrack? = null
    /** Bumped by STOP: writes queued before it are dropped. */
    @Volatile private var epoch = 0

    /**
     * The service is only started and stopped, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The order matters here. running is set first so the companion's play and netPrefChanged
     * reach this instance, and startForeground comes early as startForegroundService requires.
     * prefs must exist before NetLink's lambdas read it.
     */
    override fun onCreate() {
        super.onCreate()
        running = this
        prefs = Prefs(this)
        startInForeground()
        tts = TextToSpeech(this) { result ->
            ttsReady = result == TextToSpeech.SUCCESS
            // On success the queued lines are handed to speak in arrival order; in both outcomes
            // the queue is then emptied.
            if (ttsReady) pendingSpeech.forEach(::speak)
            pendingSpeech.clear()
        }
        // The server URL and token are passed as lambdas, so they are read from Prefs whenever
        // NetLink calls them rather than fixed here.
        link = NetLink(
            this, { prefs.serverUrl }, { prefs.token },
            onCue = ::play,
            onConnected = { c -> _status.update { it.copy(net = c) } },
            onAuthExpired = {
                authExpired = true
                _status.update { it.copy(netRefused = true) }
            },
        )
        // Bluetooth searching starts as soon as the service is created. onStartCommand follows and
        // sets the internet link to match.
        search()
    }

    /** Each start (a new session, listening switched on) retries what an old session refused. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clearing rejected lets a Dial refused under an earlier account be tried again. Clearing
        // authExpired lets syncNet restart a refused link.
        authExpired = false
        rejected.clear()
        _status.update { it.copy(netRefused = false) }
        syncNet()
        // With START_STICKY the system may restart the service with a null intent, which works
        // because the intent is never read.
        return START_STICKY
    }

    /**
     * running is cleared first so companion calls become no-ops. Pending retries and alarm repeats
     * are removed, and bumping epoch makes audio tasks still in the queue return without writing.
     * Last, the status goes back to Status() so the page shows Off.
     */
    override fun onDestroy() {
        running = null
        main.removeCallbacksAndMessages(null)
        stopScan()
        gatt?.close()
        gatt = null
        link.shutdown()
        tts.shutdown()
        epoch++
        audio.shutdownNow()
        track?.release()
        scope.cancel()
        _status.value = Status()
        super.onDestroy()
    }

    /**
     * The ongoing, low-importance notification is shown under the connected-device foreground
     * type, which a service that talks to a Bluetooth accessory needs.
     */
    private fun startInForeground() {
        val n = appNotification(this, CHANNEL, "Dial", NotificationManager.IMPORTANCE_LOW)
            .setContentTitle("Welvaren Dial")
            .setContentText("Listening for your Dial")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
    }

    // --- BLE ---------------------------------------------------------------

    private val retry = Runnable { search() }

    /**
     * When Bluetooth is missing or off, bluetoothOff is set and search tries again every RETRY_MS
     * (10 s). The phase becomes Searching first, so syncNet may start the internet link while no
     * Dial listens.
     */
    private fun search() {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        _status.update { it.copy(phase = Phase.Searching, firmware = null, bluetoothOff = scanner == null) }
        syncNet()
        if (adapter == null || scanner == null) {
            main.postDelayed(retry, RETRY_MS)
            return
        }
        // Once the last Dial has been rejected in this session, search falls back to scanning
        // instead of reconnecting to it.
        val known = prefs.lastDialAddress?.takeIf { it !in rejected }
        if (known != null) {
            // autoConnect waits for the Dial to come into range.
            connect(adapter.getRemoteDevice(known), auto = true)
            return
        }
        scanning = true
        // The scan filter keeps only devices that advertise the Dial service UUID, and low-latency
        // mode finds them fast at the cost of battery.
        scanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(DialProtocol.SERVICE)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback,
        )
    }

    private fun stopScan() {
        // The flag is cleared before the scanner is touched, so a second call does nothing even if
        // stopping threw; exceptions from the scanner are swallowed.
        if (!scanning) return
        scanning = false
        runCatching {
            getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
                ?.stopScan(scanCallback)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The first matching result ends the scan. Results already on their way are dropped by
            // the scanning check, as are addresses rejected in this session.
            if (!scanning || result.device.address in rejected) return
            stopScan()
            connect(result.device, auto = false)
        }
    }

    /**
     * With auto false the connection is attempted once at once; with auto true the stack waits
     * until the device is in range. Passing main as the handler routes every gattCallback call
     * onto the main thread.
     */
    private fun connect(device: BluetoothDevice, auto: Boolean) {
        _status.update { it.copy(phase = Phase.Connecting) }
        // Callbacks come on the main thread, like every other state change here.
        gatt = device.connectGatt(
            this, auto, gattCallback, BluetoothDevice.TRANSPORT_LE,
            BluetoothDevice.PHY_LE_1M_MASK, main,
        )
    }

    /** Closes the connection and searches again, skipping [g]'s Dial when [reject]. */
    private fun drop(g: BluetoothGatt, reject: Boolean) {
        // A callback from a connection that has already been replaced is ignored, so one drop can
        // never close the new connection.
        if (g != gatt) return
        if (reject) rejected += g.device.address
        g.close()
        gatt = null
        // search then reconnects to lastDialAddress unless it was just rejected, and otherwise
        // scans.
        search()
    }

    /**
     * The callbacks form one chain: connected, request MTU, discover services, read INFO, check
     * the claim, enable EVENT notifications, write the CCCD, and on success enter Listening. Any
     * failed step drops the connection.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g != gatt) return
            when (newState) {
                // The MTU is asked for before discovery, so a single notification can carry a
                // longer cue line.
                BluetoothProfile.STATE_CONNECTED -> g.requestMtu(DialProtocol.MTU)
                // A disconnect at any point, including during Listening, goes back to searching
                // without rejecting the Dial.
                BluetoothProfile.STATE_DISCONNECTED -> drop(g, reject = false)
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // The result of the MTU request is not checked; discovery goes ahead either way.
            if (g == gatt) g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val info = g.getService(DialProtocol.SERVICE)?.getCharacteristic(DialProtocol.INFO)
            // If the Dial service or INFO is missing, or the read cannot be started, the device is
            // rejected for this session.
            if (info == null || !g.readCharacteristic(info)) drop(g, reject = true)
        }

        @Deprecated("Kept for API < 33, where it is the only read callback")
        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
        ) {
            if (g != gatt || c.uuid != DialProtocol.INFO) return
            // hardware_id is required, and without it getString throws and info ends up null.
            // firmware and paired are optional and default to "" and false.
            val info = runCatching { JSONObject(String(c.value, Charsets.UTF_8)) }.getOrNull()?.let {
                DialInfo(it.getString("hardware_id"), it.optString("firmware"), it.optBoolean("paired"))
            }
            // A Dial reporting WD-2 to an account that claims only WD-1 fails this check, so its
            // address is rejected and the search goes on.
            if (status != BluetoothGatt.GATT_SUCCESS || info == null ||
                info.hardwareId !in prefs.dialHardwareIds
            ) {
                drop(g, reject = true)
                return
            }
            // The address is saved only after the claim check passes, so the next search connects
            // straight to a Dial the account owns.
            prefs.lastDialAddress = g.device.address
            _status.update { it.copy(firmware = info.firmware) }
            // getService cannot be null here, because onServicesDiscovered already found this
            // service before the read began.
            val event = g.getService(DialProtocol.SERVICE).getCharacteristic(DialProtocol.EVENT)
            val cccd = event?.getDescriptor(DialProtocol.CCCD)
            // The Dial is claimed, so a missing CCCD or a local failure drops the connection
            // without rejecting it, and it is retried.
            if (cccd == null || !g.setCharacteristicNotification(event, true)) {
                drop(g, reject = false)
                return
            }
            // setCharacteristicNotification only turns on local delivery. Writing
            // ENABLE_NOTIFICATION_VALUE to the CCCD is what makes the Dial start sending.
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (g != gatt || d.uuid != DialProtocol.CCCD) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                drop(g, reject = false)
                return
            }
            // Listening is reached only once the Dial confirms the CCCD write. syncNet then stops
            // the internet link.
            _status.update { it.copy(phase = Phase.Listening) }
            syncNet()
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray,
        ) {
            // Each notification is taken as one UTF-8 cue line.
            if (g == gatt && c.uuid == DialProtocol.EVENT) play(String(value, Charsets.UTF_8))
        }

        @Deprecated("Kept for API < 33, where it is the only notification callback")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // On older API levels the value is read from the characteristic itself.
            onCharacteristicChanged(g, c, c.value)
        }
    }

    // --- internet fallback -----------------------------------------------------

    private fun syncNet() {
        // The link runs only when three things hold: the user has fallback on, the token has not
        // been refused, and no Dial is listening. syncNet is called again whenever any of these
        // can change.
        if (prefs.netFallback && !authExpired && _status.value.phase != Phase.Listening) {
            link.start()
        } else {
            link.stop()
        }
    }

    // --- cues --------------------------------------------------------------

    private fun play(line: String) {
        // A line that does not parse is ignored and leaves lastCue unchanged.
        val cue = Cue.parse(line) ?: return
        _status.update { it.copy(lastCue = line.trim()) }
        when (cue) {
            is Cue.Chime -> write(pcm(Tones.chime(cue.name)))
            is Cue.Alarm -> {
                // Any pending repeat is cancelled first, so a second ALARM restarts the loop
                // instead of running two loops side by side.
                main.removeCallbacks(alarm)
                alarm.run()
            }
            Cue.Stop -> {
                // Bumping epoch makes queued writes skip. pause plus flush then drops audio
                // already buffered in the track, and the next write calls play again.
                epoch++
                main.removeCallbacks(alarm)
                track?.run { pause(); flush() }
                pendingSpeech.clear()
                tts.stop()
            }
            is Cue.Speak -> speak(cue.text)
            is Cue.Prefetch -> scope.launch(Dispatchers.IO) { clip(cue.key) }
            is Cue.Tts -> scope.launch {
                // The clip is fetched off the main thread and handled back on main. When no clip
                // can be had, the cue's label is spoken instead.
                val clip = withContext(Dispatchers.IO) { clip(cue.key) }
                if (clip != null) write(clip) else speak(cue.label)
            }
        }
    }

    /** One alarm phrase now and again each time the last one has played, until STOP. */
    private val alarm: Runnable = object : Runnable {
        // The phrase is built once, on the first ALARM.
        private val phrase by lazy { pcm(Tones.alarmLoop()) }

        override fun run() {
            write(phrase)
            // Each byte is half of a 16-bit sample, so the delay in ms is size / 2 / RATE * 1000,
            // which is size * 500 / RATE. For example, 32,000 bytes at 16,000 Hz give 1,000 ms, so
            // the next phrase is queued about when the last one finishes.
            main.postDelayed(this, phrase.size * 500L / Tones.RATE)
        }
    }

    private fun speak(text: String) {
        if (text.isEmpty()) return
        // QUEUE_ADD speaks lines one after another instead of cutting off the one in progress.
        if (ttsReady) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "cue") else pendingSpeech += text
    }

    /** The clip from the cache, else fetched and cached; null when it can't be had. */
    private fun clip(key: String): ByteArray? {
        // The key is the file name, and a cached file is returned without any network call. Both
        // callers run this on Dispatchers.IO.
        val file = File(cacheDir, "tts/$key.pcm")
        if (file.exists()) return file.readBytes()
        // Without a token there is no fetch and null is returned. A failed fetch also gives null
        // and leaves no file behind.
        val token = prefs.token ?: return null
        val bytes = runCatching { Api(prefs.serverUrl, token).ttsClip(key) }.getOrNull() ?: return null
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return bytes
    }

    private fun write(bytes: ByteArray) {
        // The epoch is taken on the calling thread when the write is queued. A STOP between
        // queueing and running makes the task skip.
        val queuedAt = epoch
        audio.execute {
            if (queuedAt != epoch) return@execute
            val t = track ?: newTrack().also { track = it }
            // play is called on every write because STOP pauses the track. A stream-mode byte
            // write blocks until the data is buffered, so the executor plays queued writes back to
            // back.
            t.play()
            t.write(bytes, 0, bytes.size)
        }
    }

    private fun newTrack(): AudioTrack {
        // The format is 16-bit mono at Tones.RATE, matching pcm() and the server's TTS clips.
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(Tones.RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // The buffer is at least RATE / 5 bytes, which is RATE / 10 samples, or 100 ms of mono
        // 16-bit audio.
        val minBuffer = AudioTrack.getMinBufferSize(
            Tones.RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBuffer.coerceAtLeast(Tones.RATE / 5))
            .build()
    }

    /**
     * The companion outlives each service instance, so the page can read status and call these
     * helpers whether or not the service runs.
     */
    companion object {
        private const val CHANNEL = "dial"
        private const val NOTIF_ID = 1
        private const val RETRY_MS = 10_000L

        /**
         * This is written only from the main thread, by the service or by onDestroy's reset.
         */
        private val _status = MutableStateFlow(Status())
        val status: StateFlow<Status> = _status

        /** The service while it runs; play and netPrefChanged reach it through this. */
        private var running: DialService? = null

        /** 16-bit samples as little-endian bytes, the form AudioTrack.write(ByteArray) takes. */
        private fun pcm(samples: ShortArray): ByteArray {
            // Each sample takes two bytes, low byte first, so 0x1234 becomes 0x34, 0x12. The short
            // view writes into the buffer's own backing array, which array() then returns.
            val buf = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            buf.asShortBuffer().put(samples)
            return buf.array()
        }

        /**
         * Only Searching looks at the net flag. While a Dial connects or listens, the label
         * ignores the internet link.
         */
        fun label(s: Status): String = when (s.phase) {
            Phase.Off -> "Off"
            Phase.Searching -> if (s.viaNet) "Via internet" else "Searching"
            Phase.Connecting -> "Connecting"
            Phase.Listening -> "Listening"
        }

        /**
         * Notices present are joined with " · ", and the result is an empty string when there are
         * none.
         */
        fun detailText(s: Status): String = listOfNotNull(
            "Bluetooth is off".takeIf { s.bluetoothOff },
            "Internet link refused: sign in again".takeIf { s.netRefused },
        ).joinToString(" · ")

        /**
         * From API 31 Bluetooth scanning and connecting have their own permissions. Before that,
         * BLE scanning needs fine location.
         */
        fun requiredPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= 31) {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }

        /**
         * This is true only when every permission that requiredPermissions lists is granted.
         */
        fun hasBlePermissions(context: Context): Boolean = requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground soon after, which
            // onCreate does.
            ContextCompat.startForegroundService(context, Intent(context, DialService::class.java))
        }

        fun stop(context: Context) {
            // Stopping leads to onDestroy, which resets the status to Off.
            context.stopService(Intent(context, DialService::class.java))
        }

        /** Plays [line] on the running service, as if the Dial had sent it. */
        fun play(context: Context, line: String) {
            // When no service runs, the line is dropped.
            running?.play(line)
        }

        fun netPrefChanged(context: Context) {
            // This does nothing while the service is not running; the next start calls syncNet
            // anyway.
            running?.syncNet()
        }
    }
}

/** A notification on [channel], created as [name] with [importance], that opens the app when tapped. */
internal fun appNotification(
    context: Context, channel: String, name: String, importance: Int,
): NotificationCompat.Builder {
    // Creating a channel that already exists with the same id does not reset the user's settings
    // for it.
    context.getSystemService(NotificationManager::class.java)
        ?.createNotificationChannel(NotificationChannel(channel, name, importance))
    // Request code 0 and an equal intent give every notification the same PendingIntent, which
    // opens MainActivity.
    val open = PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
    )
    return NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_stat_dial)
        .setContentIntent(open)
}
