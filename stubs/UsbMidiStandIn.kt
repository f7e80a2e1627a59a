// Stand-in for the USB MIDI console, a device that is not rebuilt: Robolectric shadows of
// android.media.midi that present one USB MIDI device with one input and one output port, whose far
// end is the app's own SimConsole for the chosen profile. With nothing plugged in it lists no device;
// plugging in or pulling out tells the registered device callback.
package ar.bridalix.diagnostico.stubs

import android.content.Context
import android.media.midi.IMidiManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.os.Handler
import ar.bridalix.diagnostico.MidiLog
import ar.bridalix.diagnostico.Profile
import ar.bridalix.diagnostico.SimConsole
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Simulates one USB MIDI device for Robolectric tests: plug and unplug notify the registered
 * device callback through its executor, bytes written to the input port go to a SimConsole, and
 * the replies it queues reach the output port's receiver after the console's own log entries are
 * removed.
 */
object UsbMidiStandIn {
    @Volatile var console: SimConsole? = null
    @Volatile private var receiver: MidiReceiver? = null
    private val replies = mutableListOf<ByteArray>()
    private var name = ""
    @Volatile private var callback: Pair<Executor, MidiManager.DeviceCallback>? = null

    /** A console of a model that no profile knows: model ID 00 55, Identity family 55 00. */
    val unknown get() = Profile(org.json.JSONObject("""{"id":"unknown","name":"unknown model","modelId":[0,85],"family":[85,0],
        "addrBytes":3,"system":[],"scan":[],"writeTests":[],"documented":[{"id":"a","addr":"00 00 01"}]}"""))

    /** Registers the MIDI service and plugs in a console for [profile] (none for null); call before the activity starts. */
    fun plug(profile: Profile?) {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, IMidiManager.Default())
        name = "USB MIDI stand-in (${profile?.name})"
        receiver = null
        console = profile?.let { SimConsole(it).apply { addListener { b -> replies += b } } }
        devices().forEach { d -> callback?.let { (e, cb) -> e.execute { cb.onDeviceAdded(d) } } }
    }

    fun unplug() {
        val gone = devices()
        console = null
        gone.forEach { d -> callback?.let { (e, cb) -> e.execute { cb.onDeviceRemoved(d) } } }
    }

    fun devices(): Set<MidiDeviceInfo> = if (console == null) emptySet() else setOf(
        MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, arrayOf("in"), arrayOf("out"),
            Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN))

    /** Bytes written to the input port: the console answers, and its answer reaches the output port's receiver. */
    @Synchronized fun toConsole(b: ByteArray) {
        val c = console ?: return
        val logged = MidiLog.events.size
        c.send(b)
        // SimConsole logs what it sees as the far end; the app's MIDI log keeps only the app's side.
        while (MidiLog.events.size > logged) MidiLog.events.removeAt(logged)
        val out = replies.toList(); replies.clear()
        out.forEach { receiver?.send(it, 0, it.size) }
    }

    @Implements(MidiManager::class)
    class ShadowMidiManager {
        /**
         * Unlike Android, which keeps every registered callback, this keeps only the latest one
         * and ignores the transport.
         */
        @Implementation protected fun registerDeviceCallback(transport: Int, executor: Executor, cb: MidiManager.DeviceCallback) {
            callback = executor to cb
        }
        @Implementation protected fun unregisterDeviceCallback(cb: MidiManager.DeviceCallback) {
            if (callback?.second == cb) callback = null
        }
        @Implementation protected fun getDevicesForTransport(transport: Int): Set<MidiDeviceInfo> = devices()
        @Implementation protected fun openDevice(info: MidiDeviceInfo, listener: MidiManager.OnDeviceOpenedListener, handler: Handler?) {
            val device = ReflectionHelpers.callConstructor(MidiDevice::class.java, from(MidiDeviceInfo::class.java, info),
                from(android.media.midi.IMidiDeviceServer::class.java, null), from(IMidiManager::class.java, null),
                from(android.os.IBinder::class.java, null), from(android.os.IBinder::class.java, null))
            handler!!.post { listener.onDeviceOpened(device) }
        }
    }

    @Implements(MidiDevice::class)
    class ShadowMidiDevice {
        @Implementation protected fun __constructor__(info: MidiDeviceInfo, server: android.media.midi.IMidiDeviceServer?,
            manager: IMidiManager?, client: android.os.IBinder?, token: android.os.IBinder?) {}
        @Implementation protected fun openInputPort(n: Int): MidiInputPort = port(MidiInputPort::class.java, n)
        @Implementation protected fun openOutputPort(n: Int): MidiOutputPort = port(MidiOutputPort::class.java, n)
        @Implementation protected fun close() {}
        private fun <T> port(c: Class<T>, n: Int): T = ReflectionHelpers.callConstructor(c,
            from(android.media.midi.IMidiDeviceServer::class.java, null), from(android.os.IBinder::class.java, null),
            from(java.io.FileDescriptor::class.java, null), from(Int::class.javaPrimitiveType, n))
    }

    @Implements(MidiInputPort::class)
    class ShadowMidiInputPort {
        @Implementation protected fun __constructor__(server: android.media.midi.IMidiDeviceServer?, token: android.os.IBinder?,
            fd: java.io.FileDescriptor?, n: Int) {}
        /**
         * Unlike Android, the timestamp is ignored and the bytes are delivered at once.
         */
        @Implementation protected fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) =
            toConsole(msg.copyOfRange(offset, offset + count))
        @Implementation protected fun close() {}
    }

    @Implements(MidiOutputPort::class)
    class ShadowMidiOutputPort {
        @Implementation protected fun __constructor__(server: android.media.midi.IMidiDeviceServer?, token: android.os.IBinder?,
            fd: java.io.FileDescriptor?, n: Int) {}
        /**
         * Only one receiver is held, unlike Android's output port, which fans out to many.
         */
        @Implementation protected fun onConnect(r: MidiReceiver) { receiver = r }
        @Implementation protected fun onDisconnect(r: MidiReceiver) { if (receiver == r) receiver = null }
        @Implementation protected fun close() {}
    }
}
