package com.renvevex.lime

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.PrintStream
import org.apache.commons.io.output.TeeOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import standin.StandIns

/**
 * A job's test class (annotated @LazyApplication ON, as the start is): its device in a process (sandbox) of the
 * class's own, since LimeApp starts once per process; with the start's native graphics, under which Robolectric marks
 * the app's windows visible (a Chronometer counts only in a visible window: the PIN's countdown).
 */
@RunWith(DeviceJobTest.OwnProcess::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class DeviceJobTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The user's actions from the start on a new device; it ends on [screen]. */
    fun endsOn(screen: Class<*>, vararg actions: String) = DeviceJob(folder).start().use { job ->
        job.run(*actions)
        assertTrue(screen.isInstance(job.device.activity))
    }

    class OwnProcess(testClass: Class<*>) : DeviceRunner(testClass) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("${testClass.name}.OwnProcess").build()
    }
}

/**
 * A job tried as the README's start does it: the stand-ins in-process (from [data]), a device on them taking the
 * user's actions; [printed] keeps what the device and the stand-ins printed (the browser, the system, the servers).
 */
class DeviceJob(folder: TemporaryFolder, data: File = File("stubs/standin/data.json")) : Closeable {
    val standins: StandIns = StandIns(folder.newFolder(), data, 0).start()
    val device = Device(standins.dir)
    private val console = System.out
    private val output = ByteArrayOutputStream()
    val printed: String get() = synchronized(output) { output.toString() }

    init {
        System.setOut(PrintStream(TeeOutputStream(console, output), true))
    }

    fun start() = apply { device.start() }

    /** Takes the actions; each of them (a wait for a text included) must succeed. */
    fun run(vararg actions: String) = apply {
        device.run(actions.toList())
        assertEquals("actions that failed: " + printed.lines().filter { it.startsWith("! ") }, 0, device.failures)
    }

    override fun close() {
        try {
            device.close()
        } finally {
            System.setOut(console)
        }
    }
}
