package ar.bridalix.diagnostico

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Conexión MIDI por USB del móvil (dispositivo USB reconocido por el host). */
class UsbMidi(context: Context) : MidiPort {

    private val manager: MidiManager = context.getSystemService(MidiManager::class.java)
    private val thread = HandlerThread("midi").apply { start() }
    private val handler = Handler(thread.looper)

    private val _status = MutableStateFlow(MidiStatus(false))

    /** Estado en vivo: conectado o no, y el nombre del dispositivo USB. */
    val status: StateFlow<MidiStatus> = _status

    private var device: MidiDevice? = null
    @Volatile private var input: MidiInputPort? = null
    private var output: MidiOutputPort? = null
    @Volatile private var info: MidiDeviceInfo? = null
    @Volatile private var stopped = false
    @Volatile private var opening = false
    // Moves on at each close(), so a device that arrives from an open given up since (by the watchdog,
    // a removal or a stop) is told apart.
    private var openSeq = 0

    private val listeners = CopyOnWriteArrayList<(ByteArray) -> Unit>()
    private val parser = MidiStreamParser { msg ->
        MidiLog.add(false, msg)
        // A listener that throws is only logged. The remaining listeners still receive the
        // message.
        for (l in listeners) try { l(msg) } catch (t: Throwable) { Log.w(TAG, "listener", t) }
    }
    override fun addListener(l: (ByteArray) -> Unit) { listeners.add(l) }
    override fun removeListener(l: (ByteArray) -> Unit) { listeners.remove(l) }

    // El parser reconstruye los mensajes que llegan en trozos; si falla al procesar la entrada,
    // se resetea su estado para no arrastrar bytes desfasados.
    private val receiver = object : MidiReceiver() {
        override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
            try { synchronized(parser) { parser.feed(msg, offset, count) } }
            catch (e: Throwable) { synchronized(parser) { parser.reset() } }
        }
    }

    private val retry = Runnable {
        if (!stopped && input == null && !opening) {   // no arrancar una 2ª apertura si ya hay una en curso
            close()
            openBest()
        }
    }

    // Watchdog: si el MIDI USB se queda colgado abriéndose (openDevice no entrega el puerto),
    // lo cancelamos y reintentamos. 'opening' evita aperturas duplicadas (callback vs bucle).
    private val openTimeout = Runnable {
        // close() also clears info. Without that, the delayed retry would reach openBest and
        // return immediately.
        if (opening) { opening = false; close(); handler.postDelayed(retry, 2000) }
    }

    private val callback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(d: MidiDeviceInfo) {
            // Solo intenta abrir si no hay conexión ni una apertura en curso.
            handler.post { if (!stopped && !opening && input == null) { close(); openBest() } }
        }
        override fun onDeviceRemoved(d: MidiDeviceInfo) {
            handler.post {
                // Only the removal of the device currently in use matters. Clearing opening keeps
                // a stale open from blocking the retry and callback checks.
                if (info != null && d.id == info!!.id) {
                    opening = false; close(); openBest()          // el dispositivo activo se desconectó
                }
            }
        }
    }

    /** Registra el callback de conexión y busca el dispositivo USB. */
    fun start() {
        stopped = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The executor forwards to the same handler, so on every API level the callbacks
                // share one thread with the other state changes.
                manager.registerDeviceCallback(MidiManager.TRANSPORT_MIDI_BYTE_STREAM, { handler.post(it) }, callback)
            } else {
                manager.registerDeviceCallback(callback, handler)
            }
        } catch (t: Throwable) { Log.w(TAG, "callback", t) }
        handler.post { openBest() }
    }

    /** Cierra el puerto MIDI USB y deja de buscar dispositivos. */
    fun stop() {
        stopped = true
        runCatching { manager.unregisterDeviceCallback(callback) }
        handler.post { close() }
    }

    /** Envía bytes crudos por el puerto MIDI USB abierto. Devuelve false si no hay conexión. */
    override fun send(bytes: ByteArray): Boolean {
        // input is read once into a local, so a close() on the handler thread cannot null it
        // between the check and the send.
        val p = input ?: return false
        MidiLog.add(true, bytes)
        return try { p.send(bytes, 0, bytes.size); true } catch (e: Exception) {
            // Reconnection is posted so that close and openBest run on the handler thread, like
            // the device callbacks.
            Log.w(TAG, "send", e); handler.post { close(); openBest() }; false
        }
    }

    private fun devices(): List<MidiDeviceInfo> = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            manager.getDevicesForTransport(MidiManager.TRANSPORT_MIDI_BYTE_STREAM).toList()
        } else {
            @Suppress("DEPRECATION") manager.devices.toList()
        }
    }.getOrElse { emptyList() }

    private fun openBest() {
        // info is set before openDevice is called, so it blocks a second open while one is pending
        // or a device is active. close() is what clears it.
        if (stopped || info != null) return
        // Primer dispositivo con puertos de entrada y salida, prefiriendo los USB.
        val cand = devices()
            .filter { it.inputPortCount > 0 && it.outputPortCount > 0 }
            .sortedBy { if (it.type == MidiDeviceInfo.TYPE_USB) 0 else 1 }
            .firstOrNull()
        if (cand == null) { _status.value = MidiStatus(false); return }
        info = cand
        opening = true
        val seq = openSeq
        handler.postDelayed(openTimeout, 5000)   // si en 5 s no abre, reintenta
        try {
            // The callback cancels the watchdog first, so a slow but successful open is not torn
            // down 5 s later. A late device from an open that was closed since is closed unused.
            manager.openDevice(cand, { dev ->
                if (seq != openSeq) { runCatching { dev?.close() }; return@openDevice }
                handler.removeCallbacks(openTimeout); opening = false; opened(cand, dev)
            }, handler)
        } catch (e: Throwable) { opening = false; info = null; handler.postDelayed(retry, 2000) }
    }

    private fun opened(c: MidiDeviceInfo, dev: MidiDevice?) {
        // A null device or a stop during opening releases what arrived and clears info, because
        // openBest refuses to run while info is set. Retries only continue if not stopped.
        if (stopped || dev == null) { runCatching { dev?.close() }; info = null; if (!stopped) handler.postDelayed(retry, 2000); return }
        device = dev
        try {
            // first() throws if no port of that type exists. The catch below leaves input or
            // output null, which then triggers the retry.
            val pIn = c.ports.first { it.type == MidiDeviceInfo.PortInfo.TYPE_INPUT }
            val pOut = c.ports.first { it.type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT }
            input = dev.openInputPort(pIn.portNumber)
            output = dev.openOutputPort(pOut.portNumber)
            output?.connect(receiver)
        } catch (t: Throwable) { Log.w(TAG, "ports", t) }
        if (input == null || output == null) { close(); handler.postDelayed(retry, 2000); return }
        // Nombre real del dispositivo USB desde sus propiedades (fallback genérico si no expone nombre).
        val dname = c.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            ?: c.properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
            ?: ("MIDI #${c.id}")
        _status.value = MidiStatus(true, dname)
    }

    private fun close() {
        runCatching { output?.disconnect(receiver) }
        runCatching { output?.close() }
        runCatching { input?.close() }
        runCatching { device?.close() }
        output = null; input = null; device = null; info = null; openSeq++
        _status.value = MidiStatus(false)
    }

    companion object { private const val TAG = "UsbMidi" }
}
