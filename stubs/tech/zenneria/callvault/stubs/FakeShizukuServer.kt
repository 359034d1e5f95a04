/*
 * Stand-in for the Shizuku server app (moe.shizuku.privileged.api), which on a phone runs as shell
 * and hands its binder to apps. Here it plays the server in-process under Robolectric, behind the
 * real dev.rikka.shizuku:api client: an IShizukuService binder handed over with
 * Shizuku.onBinderReceived, answering version/uid/permission, granting a permission request as if
 * the user tapped "Allow", starting the user services the app asks for in-process (constructing
 * the named class as the server would) so their binders reach the app, and forwarding
 * ShizukuBinderWrapper transactions to their target binder.
 *
 * Use: FakeShizukuServer.install(context, permissionGranted = true) before the app's
 * ShizukuManager.start() (it starts a fresh server and forgets the Shizuku listeners an earlier
 * test's app left behind); FakeShizukuServer.reset() for "Shizuku is not running" from the start;
 * FakeShizukuServer.uninstall() to stop a running server (its user services die). Shizuku delivers its callbacks on the main looper, so tests that
 * wait for them run with @LooperMode(INSTRUMENTATION_TEST).
 */
package tech.zenneria.callvault.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants as C

class FakeShizukuServer private constructor(
    private val context: Context,
    @Volatile var permissionGranted: Boolean,
) : IShizukuService.Stub() {

    companion object {
        /** Shizuku started through adb runs as shell. */
        const val SHELL_UID = 2000

        @Volatile var current: FakeShizukuServer? = null
            private set

        /** A fresh server, already running (a fresh app too: see the file's header). */
        fun install(context: Context, permissionGranted: Boolean = true): FakeShizukuServer {
            reset()
            return FakeShizukuServer(context.applicationContext, permissionGranted).also {
                current = it
                Shizuku.onBinderReceived(it, context.packageName)
            }
        }

        /**
         * A server already running when the app comes up, as on a phone: [reset] before the app
         * exists, then this once it is up, so the binder reaches the listeners the running app
         * registered (on the phone it arrives through the app's ShizukuProvider).
         */
        fun startForRunningApp(context: Context, permissionGranted: Boolean = true): FakeShizukuServer =
            FakeShizukuServer(context.applicationContext, permissionGranted).also {
                current = it
                Shizuku.onBinderReceived(it, context.packageName)
            }

        /** The server stops: its user services die, then the app's binder-dead listeners hear it. */
        fun uninstall() {
            current?.let { server -> synchronized(server.connections) { server.connections.forEach { runCatching { it.died() } } } }
            current = null
            Shizuku.onBinderReceived(null, null)
        }

        /**
         * No server and a fresh app process: the client library's static listeners and cached
         * user-service connections from an earlier test go.
         */
        fun reset() {
            current = null
            for (name in listOf("RECEIVED_LISTENERS", "DEAD_LISTENERS", "PERMISSION_LISTENERS")) {
                (Shizuku::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
            }
            Class.forName("rikka.shizuku.ShizukuServiceConnections").declaredFields
                .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && Map::class.java.isAssignableFrom(it.type) }
                .forEach { (it.apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear() }
            Shizuku.onBinderReceived(null, null)
        }
    }

    private var application: IShizukuApplication? = null
    private val userServices = mutableMapOf<String, IBinder>()
    private val connections = mutableListOf<IShizukuServiceConnection>()

    override fun getVersion(): Int = C.SERVER_VERSION
    override fun getUid(): Int = SHELL_UID
    override fun checkPermission(permission: String?): Int = PackageManager.PERMISSION_GRANTED
    override fun getSELinuxContext(): String = "u:r:shell:s0"
    override fun getSystemProperty(name: String?, defaultValue: String?): String? = System.getProperty(name ?: "", defaultValue)
    override fun setSystemProperty(name: String?, value: String?) { System.setProperty(name ?: return, value ?: "") }
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException("remote processes are not played by this stand-in")

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(C.BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putInt(C.BIND_APPLICATION_SERVER_VERSION, C.SERVER_VERSION)
            putInt(C.BIND_APPLICATION_SERVER_PATCH_VERSION, C.SERVER_PATCH_VERSION)
            putString(C.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
            putBoolean(C.BIND_APPLICATION_PERMISSION_GRANTED, permissionGranted)
            putBoolean(C.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    override fun requestPermission(requestCode: Int) {
        permissionGranted = true
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(C.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    override fun checkSelfPermission(): Boolean = permissionGranted
    override fun shouldShowRequestPermissionRationale(): Boolean = false

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        if (!permissionGranted) throw SecurityException("Permission Denial: the app has no Shizuku permission")
        @Suppress("DEPRECATION")
        val component = options.getParcelable<ComponentName>(C.USER_SERVICE_ARG_COMPONENT)
            ?: throw IllegalArgumentException("no component")
        val key = component.className + ":" + options.getString(C.USER_SERVICE_ARG_TAG)
        val running = synchronized(userServices) { userServices[key] }
        if (running == null && options.getBoolean(C.USER_SERVICE_ARG_NO_CREATE)) return -1
        val binder = running ?: start(component).also { synchronized(userServices) { userServices[key] = it } }
        synchronized(connections) { connections += conn }
        conn.connected(binder)
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle): Int {
        @Suppress("DEPRECATION")
        val component = options.getParcelable<ComponentName>(C.USER_SERVICE_ARG_COMPONENT) ?: return -1
        synchronized(userServices) { userServices.remove(component.className + ":" + options.getString(C.USER_SERVICE_ARG_TAG)) }
        return 0
    }

    /** As the server does: the class from the app's code, with a Context constructor if it has one. */
    private fun start(component: ComponentName): IBinder {
        val type = Class.forName(component.className, true, context.classLoader)
        val instance = runCatching { type.getConstructor(Context::class.java).newInstance(context) }
            .getOrElse { type.getConstructor().newInstance() }
        return instance as IBinder
    }

    override fun exit() = uninstall()
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: Intent?) {}
    override fun isHidden(uid: Int): Boolean = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int): Int = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}

    /** ShizukuBinderWrapper's transactions: the target binder's call, made with the server's identity. */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != C.BINDER_TRANSACTION_transact) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(C.BINDER_DESCRIPTOR)
        val target = data.readStrongBinder()
        val targetCode = data.readInt()
        val targetFlags = data.readInt()
        val forwarded = Parcel.obtain()
        try {
            forwarded.appendFrom(data, data.dataPosition(), data.dataAvail())
            forwarded.setDataPosition(0)
            target.transact(targetCode, forwarded, reply, targetFlags)
        } finally {
            forwarded.recycle()
        }
        return true
    }
}
