/*
 * Gathers many small, unrelated computations behind one Producer: the integer a picks a branch in
 * invoke, and b is cast to whatever type that branch needs. Some branches return a value, such as
 * a fragment lookup, a polymorphic descriptor, a descriptor hash or a checked Preferences file.
 * Others act only for their side effects and yield Unit. The last numbered branch builds the VPN
 * service notification from stored settings and the app's resources, and no state is kept between
 * calls.
 */
package androidx.lifecycle

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import box.BoxRuntime
import box.BoxSettings
import builders.Descriptors
import com.example.v2ray_box.bg.VPNService
import core.CoreController
import descriptor.BuiltDescriptor
import descriptor.ContextualDescriptor
import descriptor.Descriptor
import descriptor.Kinds
import dsl.BuilderAction
import functions.Producer
import host.ScreenFragment
import internals.DescriptorSupport
import internals.FileSource
import notify.ActionBuilder
import notify.NotificationAction
import notify.NotificationBuilder
import observers.LifecycleHook
import reflection.TypeSlot
import runtime.ArrayCollection
import serial.OpenPolymorphicSerializer
import service.NotificationSource
import store.FileStore
import text.TextChecks
import validation.Guard

import java.io.File
import java.util.ArrayList

/** Function object whose result is chosen by [a] and computed from [b]. */
class k0_2(@JvmField val b: Any?, @JvmField val a: Int) : Producer<Any?> {
    /**
     * A mismatched pair of b and a fails with ClassCastException at the cast; any a outside 0 to 9
     * falls through to the VPN service branch.
     */
    override fun invoke(): Any? {
        return when (a) {
            0 -> j0_2.a(b as ScreenFragment)
            1 -> ArrayCollection(b as Array<Any?>)
            2 -> {
                val serializer: OpenPolymorphicSerializer = b as OpenPolymorphicSerializer
                // The built descriptor gets the fixed polymorphic serial name, the polymorphic
                // kind and no element descriptors; its contents come from a BuilderAction over the
                // serializer.
                val descriptor: BuiltDescriptor = Descriptors.build(
                    "kotlinx.serialization.Polymorphic",
                    Kinds.POLYMORPHIC_KIND,
                    arrayOf<Descriptor>(),
                    BuilderAction(serializer, 2)
                )
                val baseClass: kotlin.jvm.internal.d_2 = serializer.baseClass
                ContextualDescriptor(descriptor, baseClass)
            }
            // Only the first list element is used, so an empty list throws
            // IndexOutOfBoundsException.
            3 -> ((b as ArrayList<*>).get(0) as TypeSlot).resolve()
            4 -> {
                val descriptor: BuiltDescriptor = b as BuiltDescriptor
                DescriptorSupport.computeHash(descriptor, descriptor.typeParams)
            }
            5 -> {
                val owner: Any? = b
                (owner as r_2).lifecycle.a(LifecycleHook(owner, 0))
                Unit
            }
            6 -> {
                val file: File = b as File
                // Removal holds activeFilesLock and uses the file's absolute path as the key.
                synchronized(FileStore.activeFilesLock) {
                    FileStore.activeFiles.remove(file.getAbsolutePath())
                }
                Unit
            }
            7 -> {
                val file: File = (b as FileSource).invoke() as File
                val name: String = file.getName()
                // Example: for "settings.preferences_pb" the last dot is at index 8, giving
                // "preferences_pb"; "a.b.preferences_pb" also passes because only the text after
                // the last dot counts, while a name without any dot gets no extension and fails.
                val index: Int = name.lastIndexOf('.')
                val fileExtension: String = if (index != -1)
                    name.substring(index + 1, name.length)
                else
                    ""

                if (fileExtension == "preferences_pb")
                    file.getAbsoluteFile()
                else {
                    // Guard.failWith receives the file and both message parts; if it returns
                    // instead of throwing, the branch yields null.
                    Guard.failWith(file, " does not match required extension for Preferences file: preferences_pb", "File extension for file: ")
                    null
                }
            }
            8 -> {
                val core: CoreController = b as CoreController
                // A failure to stop the core is logged as a warning and not rethrown.
                try {
                    core.stop()
                    Unit
                } catch (e: Exception) {
                    Log.w("V2Ray/BoxService", "Error stopping xray core", e)
                }
            }
            9 -> {
                val context: Context = (b as NotificationSource).context
                var finalStopName: String = "Stop"
                // Icon lookup uses the running service's context when BoxRuntime holds one and the
                // source context otherwise; the builder and the PendingIntent always use the
                // source context.
                val contextService: Context = BoxRuntime.serviceContext ?: context

                var stopButtonText: String? = BoxSettings.prefs().getString("flutter.notification_stop_button_text", "Stop")!!
                // A blank saved label counts as unset and keeps the default "Stop".
                if (TextChecks.isBlankValue(stopButtonText))
                    stopButtonText = null
                if (stopButtonText != null)
                    finalStopName = stopButtonText

                var iconName: String? = BoxSettings.prefs().getString("flutter.notification_icon_name", "")!!
                if (TextChecks.isBlankValue(iconName))
                    iconName = null

                var icon: Int = 0
                if (iconName != null) {
                    // getIdentifier returns 0 when the package has no drawable of that name, which
                    // sends control to the fallback below.
                    icon = contextService.getResources().getIdentifier(
                        iconName, "drawable",
                        contextService.getPackageName()
                    )
                }
                // Falls back to the app icon, then to a system icon.
                if (iconName == null || icon == 0) {
                    icon = contextService.getApplicationInfo().icon
                    if (icon == 0)
                        icon = android.R.drawable.ic_dialog_info
                }

                val builder: NotificationBuilder = NotificationBuilder(
                    context,
                    "v2ray_box_service"
                )
                builder.showWhen = false
                builder.setFlag(2, true)
                builder.contentTitle = NotificationBuilder.limitLength("Smile VPN")
                builder.setFlag(8, true)
                builder.notification.icon = icon
                builder.category = "service"
                builder.priority = -1
                // The stop button fires a broadcast limited to this app's package by setPackage,
                // with request code 0.
                val action: NotificationAction = ActionBuilder(
                    null,
                    finalStopName,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(context.getPackageName()),
                        67108864 // FLAG_IMMUTABLE
                    ),
                    Bundle()
                ).build()
                builder.actions.add(action)
                // The builder itself is returned, so the caller still builds or changes the
                // notification.
                builder
            }
            else -> VPNService.lazyInit(b as VPNService)
        }
    }
}
