/*
 * Packs many unrelated background and UI callbacks into one Runnable: the integer a_5 picks a
 * branch in run, and b is cast to the type that branch needs. Branches cover Play services and
 * sign-in callbacks, ad listener failure notices, worker execution with constraint-checked
 * delegation, a task scheduler loop, Firebase background message draining, wake lock timeouts, RPC
 * timeouts, overlay window sizing and service disconnection. Two branches loop. Branch 15 keeps
 * taking scheduled tasks until none is ready. Branch 19 drains queued messages and then posts a
 * new w_2 with itself as b and selector 18, which reaches the same ValueHolder through that outer
 * runnable and calls c on its service object.
 */
package androidx.lifecycle

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.work.Worker
import androidx.work.impl.workers.ConstraintTrackingWorker

import adclient.AdListenerStub
import adclient.FailingLoader
import adclient.InitStatusNotifier
import adclient.LoaderShim
import adlog.AdLog
import adutil.BackgroundJob
import adutil.ContentFetcher
import adutil.LogConfig
import api.AvailabilityTask
import api.ClientTask
import api.SignInBridge
import availability.ConnectionOutcome
import availability.PlayServicesState
import callbacks.DispatchTask
import clients.ApiClient
import clients.ConnectedClient
import com.google.android.gms.internal.ads.lv1
import com.google.android.gms.internal.ads.mw
import com.google.android.gms.internal.ads.ti
import com.google.android.gms.internal.ads.tq
import com.google.android.gms.internal.ads.wm
import com.smile.vpn.app.R
import concurrent.ScheduledQueue
import concurrent.ScheduledTask
import concurrent.TaskScheduler
import constraints.ConstraintsMonitor
import display.Metrics
import holders.ValueHolder
import jobs.EngineWorkItem
import jobs.JobEngine
import jobs.WorkItem
import overlay.OverlayController
import overlay.OverlayPanel
import overlayclient.ConnectorCallback
import overlayclient.OverlayClient
import overlayclient.OverlayHandle
import overlayclient.ServiceConnector
import panel.PanelHolder
import power.ManagedWakeLock
import refs.TaskRef
import specs.Spec
import specs.SpecDao
import strings.Concat
import tasks.CancelCallback
import tasks.CancelListenerSlot
import tasks.TaskSource
import util.Shared
import widget.ScrollingList
import workcore.FailureResult
import workcore.RetryResult
import workcore.WorkLogger
import workimpl.WorkRuntime

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level

/** Runnable whose work is chosen by [a_5] and done on [b]. */
class w_2(@JvmField val b: Any?, @JvmField val a_5: Int) : Runnable {

    /**
     * A SignInBridge always runs with selector 4, which delivers a ConnectionOutcome with code 4
     * and no other data to the bridge's callback.
     */
    constructor(bridge: SignInBridge) : this(bridge, 4)

    /**
     * Each branch casts b to its own type, so b must match its selector; any selector not listed,
     * negative or above 25, runs the overlay-dismiss branch at the end.
     */
    override fun run() {
        when (a_5) {
            0 -> {
                val obj: Any?
                val data: y = b as y
                // Takes f and resets it to y.k while holding a, then calls g with the taken value
                // after the lock is released, so g never runs under that lock.
                synchronized(data.a) {
                    obj = data.f
                    data.f = y.k
                }
                data.g(obj)
            }
            1 -> {
                val task: AvailabilityTask = b as AvailabilityTask
                val c: Context = task.context
                // getAndSet lets only the first run cancel the notification while the shared flag
                // stays true; later or concurrent runs read true and skip.
                if (!PlayServicesState.notificationsCancelled.getAndSet(true)) {
                    try {
                        val manager: NotificationManager? = c.getSystemService(
                            "notification"
                        ) as NotificationManager?
                        manager?.cancel(10436)
                    } catch (e: SecurityException) {
                        // A SecurityException from the notification service is logged at debug
                        // level and swallowed.
                        Log.d(
                            "GooglePlayServicesUtil",
                            "Suppressing Security Exception %s in cancelAvailabilityErrorNotifications.", e
                        )
                    }
                }
            }
            2 -> (b as ClientTask).execute()
            3 -> {
                val task: ClientTask = (b as TaskRef).value as ClientTask
                // The message names the client's class, e.g. "Foo disconnecting because it was
                // signed out."
                val name: String = task.client.javaClass.name
                val client: ApiClient = task.client
                val message: String = name + " disconnecting because it was signed out."
                (client as ConnectedClient).disconnect(message)
            }
            4 -> {
                val result: ConnectionOutcome = ConnectionOutcome(4, null, null)
                (b as SignInBridge).callback.deliverResult(result)
            }
            5 -> {
                val shim: LoaderShim = b as LoaderShim
                val listener: AdListenerStub? = shim.loader.listener
                // Error code 1 is sent only when a listener is set; a RemoteException from the
                // other side is logged, not rethrown.
                if (listener != null) {
                    try {
                        listener.notifyFailedToLoad(1)
                    } catch (e: RemoteException) {
                        AdLog.logWarn("Could not notify onAdFailedToLoad event.", e)
                    }
                }
            }
            6 -> {
                val loader: FailingLoader = b as FailingLoader
                val listener: AdListenerStub? = loader.listener
                // Same failure notice as branch 5, read from a FailingLoader instead of a shim.
                if (listener != null) {
                    try {
                        listener.notifyFailedToLoad(1)
                    } catch (e: RemoteException) {
                        AdLog.logWarn("Could not notify onAdFailedToLoad event.", e)
                    }
                }
            }
            7 -> {
                val notifier: InitStatusNotifier = b as InitStatusNotifier
                val callback: tq? = notifier.callback
                // Completion is reported with an empty status list; with no callback set, nothing
                // happens.
                if (callback != null) {
                    try {
                        callback.U1(Collections.emptyList())
                    } catch (e: RemoteException) {
                        AdLog.logWarn("Could not notify onComplete event.", e)
                    }
                }
            }
            8 -> {
                val remote: mw? = b as mw?
                if (remote != null) {
                    try {
                        remote.x(1)
                    } catch (e: RemoteException) {
                        AdLog.logError("#007 Could not call remote method.", e)
                    }
                }
            }
            9 -> {
                val worker: Worker = b as Worker
                // Any throwable from doWork, errors included, goes to worker.f.j instead of
                // worker.f.i, so the result is settled in both cases.
                try {
                    val result = worker.doWork()
                    worker.f.i(result)
                } catch (e: Throwable) {
                    worker.f.j(e)
                }
            }
            10 -> {
                val controller: OverlayController = b as OverlayController
                // The activity is finished only when the controller asks for it.
                if (controller.shouldFinish) {
                    controller.activity.finish()
                }
            }
            11 -> {
                (b as OverlayPanel).dispatch()
            }
            12 -> {
                val job: BackgroundJob = b as BackgroundJob
                Thread.currentThread()
                job.runJob()
            }
            13 -> {
                val fetcher: ContentFetcher = b as ContentFetcher
                // Fetching starts only when the fetcher is enabled, at least one of its two
                // signals is missing, and wm.b.r() reads true.
                if (fetcher.enabled && (!fetcher.hasFirstSignal() || !fetcher.hasSecondSignal()) && wm.b.r() as Boolean) {
                    synchronized(fetcher.lock) {
                        // The looper check and the creation of hashThread run under fetcher.lock,
                        // so concurrent runs create at most one thread.
                        if (Looper.getMainLooper() != null) {
                            if (fetcher.hashThread == null) {
                                fetcher.hashThread = ti()
                            }
                            val thread: ti = fetcher.hashThread!!
                            // The thread is started only once.
                            val alreadyStarted: Boolean = synchronized(thread.c) {
                                // thread.a is read and set while holding thread.c, so two runs
                                // cannot both reach start.
                                if (thread.a) {
                                    LogConfig.level
                                    AdLog.logDebug("Content hash thread already started, quitting...")
                                    true
                                } else {
                                    thread.a = true
                                    false
                                }
                            }
                            if (!alreadyStarted) {
                                thread.start()
                            }
                            LogConfig.level
                            // This is logged even when the thread was already running.
                            AdLog.logInfo("start fetching content...")
                        }
                    }
                }
            }
            14 -> {
                val context: Context = (b as ValueHolder).first as Context
                val lastUsed: Long = ValueHolder.prefsFor(context).getLong("app_set_id_last_used_time", -1L)
                // The stored id expires 390 days after its last use.
                val timeToLive: Long =
                    if (lastUsed != -1L) lastUsed + 33696000000L
                    else -1L

                // Example: last used at time t, both entries are removed only once the clock
                // passes t + 33,696,000,000 ms; a missing timestamp reads as -1 and skips cleanup.
                if (timeToLive != -1L && System.currentTimeMillis() > timeToLive) {
                    // Both removals are attempted even when the first fails, and each logs its own
                    // failure.
                    if (!ValueHolder.prefsFor(context).edit().remove("app_set_id").commit()) {
                        Log.e("AppSet", "Failed to clear app set ID generated for App " + context.getPackageName())
                    }
                    // The timestamp is removed through the "app_set_id_storage" preferences opened
                    // directly, while the id goes through prefsFor.
                    if (!context.getSharedPreferences("app_set_id_storage", 0).edit().remove("app_set_id_last_used_time").commit()) {
                        Log.e("AppSet", "Failed to clear app set ID last used time for App " + context.getPackageName())
                    }
                }
            }
            15 -> {
                while (true) {
                    val scheduler: TaskScheduler = b as TaskScheduler
                    val task: ScheduledTask?
                    synchronized(scheduler) {
                        // awaitNext is called while holding the scheduler's monitor; a null result
                        // ends this run.
                        task = scheduler.awaitNext()
                    }
                    if (task == null) return
                    val queue: ScheduledQueue = task.queue
                    // Timing is measured only when FINE logging is on; otherwise nanoTime stays -1
                    // and is never read.
                    val loggable: Boolean = TaskScheduler.logger.isLoggable(Level.FINE)
                    val nanoTime: Long
                    if (loggable) {
                        nanoTime = System.nanoTime()
                        Shared.logTask(task, queue, "starting")
                    } else {
                        nanoTime = -1L
                    }
                    try {
                        TaskScheduler.runTask(scheduler, task)
                    } catch (e: Throwable) {
                        // Hands the remaining work to a new run before rethrowing.
                        try {
                            (scheduler.backend.executor as ThreadPoolExecutor).execute(this)
                            // This runnable goes back to the pool so the rest of the queue keeps
                            // draining on another thread, and the original error then ends this
                            // run.
                            throw e
                        } finally {
                            // The finally logs the failed duration even if execute itself throws,
                            // for example when the pool rejects the task.
                            if (loggable) {
                                Shared.logTask(
                                    task, queue,
                                    kotlin.jvm.internal.i_2.f(Shared.formatDuration(System.nanoTime() - nanoTime), "failed a run in ")
                                )
                            }
                        }
                    }
                    if (loggable) {
                        Shared.logTask(
                            task, queue,
                            kotlin.jvm.internal.i_2.f(Shared.formatDuration(System.nanoTime() - nanoTime), "finished run in ")
                        )
                    }
                }
            }
            16 -> {
                val list: ScrollingList = b as ScrollingList
                // The scroll state is reset to 0 before the list refreshes.
                list.setScrollState(0)
                list.refresh()
            }
            17 -> {
                val worker: ConstraintTrackingWorker = b as ConstraintTrackingWorker
                val className: String? = worker.getInputData().b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
                // A null or empty delegate class name ends the work with a failure result.
                if (TextUtils.isEmpty(className)) {
                    WorkLogger.get().error(ConstraintTrackingWorker.k, "No worker to delegate to.")
                    worker.i.i(FailureResult())
                } else {
                    // The worker factory builds the delegate from that class name with the
                    // application context and worker.f; null means it could not be created.
                    worker.j = worker.getWorkerFactory().a(worker.getApplicationContext(), className, worker.f)
                    if (worker.j == null) {
                        WorkLogger.get().debug(ConstraintTrackingWorker.k, "No worker to delegate to.")
                        worker.i.i(FailureResult())
                    } else {
                        val dao: SpecDao = WorkRuntime.getInstance(worker.getApplicationContext()).database.workSpecDao()
                        val id: String = worker.getId().toString()
                        // The delegate runs only while this worker's own spec is still stored; a
                        // missing spec fails the work.
                        val spec: Spec? = (dao as com.google.android.gms.internal.consent_sdk.d_2).h(id)
                        if (spec == null) {
                            worker.i.i(FailureResult())
                        } else {
                            val tracker: ConstraintsMonitor = ConstraintsMonitor(
                                worker.getApplicationContext(),
                                worker.getTaskExecutor(), worker
                            )
                            // The monitor tracks only this spec, and areAllMet is asked about this
                            // worker's id.
                            tracker.replace(Collections.singletonList(spec))
                            if (tracker.areAllMet(worker.getId().toString())) {
                                WorkLogger.get().debug(
                                    ConstraintTrackingWorker.k,
                                    Concat.joinPair("Constraints met for delegate ", className)
                                )
                                try {
                                    // The delegate's future is observed by an lv1 listener on the
                                    // background executor rather than waited on here.
                                    val future = worker.j.startWork()
                                    future.listen(
                                        lv1(worker, future, 22, false),
                                        worker.getBackgroundExecutor()
                                    )
                                } catch (e: Throwable) {
                                    val errors: Array<Throwable> = arrayOf(e)
                                    val logger: WorkLogger = WorkLogger.get()
                                    val tag: String = ConstraintTrackingWorker.k
                                    logger.debug(tag, Concat.joinTriple("Delegated worker ", className, " threw exception in startWork."), *errors)
                                    // When startWork throws, worker.h is read under worker.g: set
                                    // means a retry, unset means a failure.
                                    synchronized(worker.g) {
                                        if (worker.h) {
                                            WorkLogger.get().debug(tag, "Constraints were unmet, Retrying.")
                                            worker.i.i(RetryResult())
                                        } else {
                                            worker.i.i(FailureResult())
                                        }
                                    }
                                }
                            } else {
                                WorkLogger.get().debug(
                                    ConstraintTrackingWorker.k,
                                    Concat.joinTriple("Constraints not met for delegate ", className, ". Requesting retry.")
                                )
                                // Unmet constraints end in a retry, not a failure.
                                worker.i.i(RetryResult())
                            }
                        }
                    }
                }
            }
            // Posted by branch 19 with that runnable as b, so two casts reach the service object.
            18 -> {
                (((b as w_2).b as ValueHolder).second as io.flutter.plugins.firebase.messaging.a_2).c()
            }
            19 -> {
                while (true) {
                    val jobService = (b as ValueHolder).second as io.flutter.plugins.firebase.messaging.a_2
                    val engine: JobEngine? = jobService.a
                    var work: WorkItem? = null
                    // Takes the next job from the engine first, then from the local queue.
                    if (engine != null) {
                        val item: JobWorkItem? = synchronized(engine.lock) {
                            val params: JobParameters? = engine.params
                            // engine.params is read under engine.lock; null params skip the engine
                            // and nothing is dequeued from it.
                            if (params == null) {
                                null
                            } else {
                                try {
                                    params.dequeueWork()
                                } catch (e: SecurityException) {
                                    Log.e("JobServiceEngineImpl", "Failed to run mParams.dequeueWork()!", e)
                                    null
                                }
                            }
                        }
                        if (item != null) {
                            // The service's class loader is used for the extras so parcelable
                            // extras in the job intent can be unmarshalled.
                            item.getIntent().setExtrasClassLoader(engine.service.getClassLoader())
                            work = EngineWorkItem(engine, item)
                        }
                    }
                    if (work == null) {
                        work = synchronized(jobService.e) {
                            // The local queue is taken from the front, so its items run in
                            // insertion order.
                            if (jobService.e.size > 0) jobService.e.removeAt(0) as WorkItem else null
                        }
                    }
                    val holder: ValueHolder = b as ValueHolder
                    // With both sources empty the loop ends and branch 18 is posted on the
                    // holder's Handler.
                    if (work == null) {
                        (holder.first as Handler).post(w_2(this, 18))
                        return
                    }
                    val messagingService = holder.second as io.flutter.plugins.firebase.messaging.a_2
                    val intent: Intent = work.getIntent()
                    val context: Context = messagingService as FlutterFirebaseMessagingBackgroundService
                    // A stored callback_handle of 0 means no Dart background handler is
                    // registered; the message is then only logged, yet still completed below.
                    if (Shared.appContext.getSharedPreferences("io.flutter.firebase.messaging.callback", 0)
                            .getLong("callback_handle", 0L) != 0L
                    ) {
                        val pending = FlutterFirebaseMessagingBackgroundService.h
                        // The flag check and the add happen together under the pending list's
                        // lock, so an intent is either queued or dispatched, never both.
                        val queued: Boolean = synchronized(pending) {
                            if (!(FlutterFirebaseMessagingBackgroundService.i.b as AtomicBoolean).get()) {
                                Log.i("FLTFireMsgService", "Service has not yet started, messages will be queued.")
                                pending.add(intent)
                                true
                            } else {
                                false
                            }
                        }
                        if (!queued) {
                            // Otherwise the intent is posted to the main looper in a DispatchTask,
                            // and this thread blocks until the latch is counted down; an interrupt
                            // is logged and the loop goes on.
                            val countDownLatch = CountDownLatch(1)
                            Handler(context.getMainLooper()).post(DispatchTask(14, intent, countDownLatch))
                            try {
                                countDownLatch.await()
                            } catch (e: InterruptedException) {
                                Log.i("FLTFireMsgService", "Exception waiting to execute Dart callback", e)
                            }
                        }
                    } else {
                        Log.w("FLTFireMsgService", "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.")
                    }
                    // Every taken item is completed, whether it was dispatched, queued or dropped.
                    work.complete()
                }
            }
            20 -> {
                b as PanelHolder
                throw IllegalStateException("FragmentManager has not been attached to a host.")
            }
            21 -> {
                val wakeLock: ManagedWakeLock = b as ManagedWakeLock
                synchronized(wakeLock.lock) {
                    // Only a lock that is still held is touched; releaseTimedOut runs first, and
                    // if the lock is still held the count is set to 1 so one release frees it.
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", "${wakeLock.tag} ** IS FORCE-RELEASED ON TIMEOUT **")
                        wakeLock.releaseTimedOut()
                        if (wakeLock.isHeld()) {
                            wakeLock.refCount = 1
                            wakeLock.release()
                        }
                    }
                }
            }
            22 -> {
                val slot: CancelListenerSlot = b as CancelListenerSlot
                // The listener is read and called while holding slot.lock; a null listener means
                // there is nothing to do.
                synchronized(slot.lock) {
                    val callback: CancelCallback? = slot.listener as CancelCallback?
                    if (callback != null) {
                        callback.onCanceled()
                    }
                }
            }
            23 -> {
                val source: TaskSource = b as TaskSource
                val e: IOException = IOException("TIMEOUT")
                // tryFail returns false when the source is already settled, so the warning appears
                // only when this timeout actually fails it.
                if (source.tryFail(e)) {
                    Log.w("Rpc", "No response")
                }
            }
            24 -> {
                val holder: PanelHolder = b as PanelHolder
                val activity: Activity = holder.activity as Activity
                val view: View? = holder.view as View?
                if (view != null) {
                    // In picture-in-picture mode the panel is detached instead of resized.
                    if (activity.isInPictureInPictureMode()) {
                        holder.detach()
                    } else {
                        try {
                            val params: WindowManager.LayoutParams? = view.getLayoutParams() as WindowManager.LayoutParams?
                            if (params != null) {
                                // Height is the smaller of the dimension resource and 60% of the
                                // screen height; e.g. a 2000 px screen caps it at 1200 px.
                                params.height = Math.min(
                                    activity.getResources().getDimensionPixelSize(R.dimen.sdk_hsdp_loading_ui_height),
                                    (Metrics.screenHeight(activity) * 0.6f).toInt()
                                )
                                // Screens wider than 640 dp get a fixed 640 dp width converted to
                                // pixels; narrower ones use -1, which WindowManager.LayoutParams
                                // treats as MATCH_PARENT.
                                if (activity.getResources().getConfiguration().screenWidthDp > 640) {
                                    params.width = Metrics.dpToPx(640, activity)
                                } else {
                                    params.width = -1
                                }
                                (holder.windowManager as WindowManager).updateViewLayout(view, params)
                                Log.i("HsdpLoadingPanel", "updateLoadingView: updated window size.")
                            }
                        } catch (e: RuntimeException) {
                            // Runtime exceptions from reading or updating the layout are logged
                            // and not rethrown.
                            Log.e("HsdpLoadingPanel", "updateLoadingView: error updating window size.", e)
                        }
                    }
                }
            }
            25 -> {
                val callback: ConnectorCallback = b as ConnectorCallback
                val connector: ServiceConnector = callback.connector

                // With a bound service, the death recipient is unlinked before the reference is
                // dropped and listeners are notified; without one, only the bound flag is cleared.
                if (connector.service != null) {
                    // Level 4 is Log.INFO.
                    if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                        Log.i("ServiceConnMgrImpl", "unlinkToDeath")
                    }
                    connector.service!!.asBinder().unlinkToDeath(connector.deathRecipient, 0)
                    connector.service = null
                    Log.i("ServiceConnMgrImpl", "notifyOnDisconnected in onServiceDisconnected()")
                    connector.notifyDisconnected()
                }
                connector.bound = false
            }
            else -> {
                val client: OverlayClient = b as OverlayClient
                // Each overlay is dismissed with code 4 and removed through the iterator, so the
                // map is emptied while it is being walked.
                val values = client.overlays.values.iterator()
                while (values.hasNext()) {
                    (values.next() as OverlayHandle).dismiss(4)
                    values.remove()
                }
                Log.d("HsdpClientImpl", "HSDP overlays: empty")
            }
        }
    }
}
