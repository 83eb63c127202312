/*
 * Keeps one shared, lock-guarded cache of bug reports, saves it to and reloads it from a JSON
 * file, and uploads one or many reports to a Firebase Realtime Database path. Each upload starts
 * on a new thread that holds only a weak reference to the context. When the database write
 * succeeds, the listener posts to the main looper. There it opens an email draft carrying the
 * database push key, drops the sent reports from the cache and rewrites the file. Every cache
 * access goes through the same ReentrantLock. The cache lives in the single eagerly created
 * instance returned by getSharedInstance, and a confirmation-dialog branch is gated by
 * shouldShowDialog.
 */
package app.bugreport.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import app.util.AppUtils
import app.bugreport.R
import app.bugreport.callback.Callback
import app.bugreport.dialog.ConfirmDialogFragment
import app.bugreport.dialog.ConfirmDialogListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.draranor.bugreport.model.BugReport
import com.draranor.bugreport.model.BugReportCache
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ReportManager private constructor() {
    /**
     * Holds every report in memory and is read or changed only while lock is held.
     */
    private val reports = BugReportCache()
    private val jsonStore = JsonStore()
    /**
     * Bound to the main looper, so the post-upload email and cache update run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reentrant, so code that already holds it can call clearReports or other locked members
     * without blocking itself, as loadReports does.
     */
    private val lock = ReentrantLock()

    private fun showConfirmDialog(context: Context) {
        // Returns without showing anything when the context cannot receive the dialog's callbacks.
        if (context !is ConfirmDialogListener) {
            return
        }
        // Only the title, message and negative label are passed. The positive button keeps the
        // text from the dialog layout, and the neutral button is not given a label.
        val confirmDialog = ConfirmDialogFragment.newInstance(
            title = context.resources.getString(R.string.confirmTitle),
            message = context.resources.getString(R.string.confirmMessage),
            negative = context.resources.getString(R.string.confirmNegative)
        )
        // Shows the dialog only while AppUtils reports the context usable. The cast requires the
        // activity found from the context to be an AppCompatActivity.
        if (AppUtils.isContextAlive(context, null)) {
            val activity = AppUtils.findActivity(context) as AppCompatActivity
            confirmDialog.show(activity.supportFragmentManager, "confirm_dialog")
        }
    }

    private fun shouldShowDialog(context: Context): Boolean {
        // The stored preference is read, but the dialog is always skipped
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_report_dialog", true)
        return false
    }

    /**
     * Every caller in this class holds lock around its use of the returned list, and any copy that
     * leaves the class is made inside the lock.
     */
    private fun getReportsUnlocked(): ArrayList<BugReport> {
        return reports.getReports()
    }

    /**
     * Builds a mailto URI with the recipient from resources, a subject formatted from the app name
     * and version, and the given text as body, then opens it with ACTION_SENDTO. For example, push
     * key k1 gives a body of three newlines followed by "Report Id: k1". Any exception, such as no
     * app handling the intent, is printed and otherwise ignored.
     */
    private fun sendEmail(context: Context, appName: String, versionCode: String, reportId: String) {
        try {
            val emailAddress = context.getString(R.string.email_address)
            val parameters = context.getString(R.string.email_subject, appName, versionCode)
            val body = reportId
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:$emailAddress?subject=$parameters&body=$body")
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveReportToFirebase(
        context: Context,
        rootNode: String,
        appName: String,
        versionCode: String,
        report: BugReport
    ) {
        try {
            // The path is rootNode/appName/current date/versionCode, and push() adds a new unique
            // child key under it, so each upload gets its own node.
            val reference = FirebaseDatabase.getInstance()
                .reference
                .child(rootNode)
                .child(appName)
                .child(AppUtils.getCurrentDate())
                .child(versionCode).push()
            reference
                .setValue(report)
                .addOnSuccessListener {
                    // After the write succeeds, the steps run in order on the main thread: send
                    // the email, remove the report from the cache by id, rewrite the file. The
                    // removal only changes the cache if a report with that id was added earlier
                    // with addReport.
                    handler.post {
                        sendEmail(
                            context,
                            appName,
                            versionCode,
                            "\n\n\nReport Id: ${reference.key}"
                        )
                        removeReportById(report.id)
                        persistReports(context)
                    }
                }
                .addOnFailureListener {
                    // A failed write is only recorded, so the report stays cached and no email is
                    // sent.
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
        } catch (e: Exception) {
            // Catches errors thrown synchronously while building the reference or starting the
            // write.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun saveReportsToFirebase(
        context: Context,
        rootNode: String,
        appName: String,
        versionCode: String,
        bugReports: ArrayList<BugReport>
    ) {
        try {
            val reference = FirebaseDatabase.getInstance()
                .reference
                .child(rootNode)
                .child(appName)
                .child(AppUtils.getCurrentDate())
                .child(versionCode).push()

            // Keys each report by id, so the database node holds one child per id. Two reports
            // with the same id collapse to the later one in the map, yet removeAll below still
            // drops both from the cache.
            val map = HashMap<String, BugReport>()
            bugReports.forEach {
                map[it.id] = it
            }

            reference
                .setValue(map)
                .addOnSuccessListener {
                    handler.post {
                        sendEmail(
                            context,
                            appName,
                            versionCode,
                            "\n\n\nReport Id: ${reference.key}"
                        )
                        // This removes only the reports sent in this upload, so reports added
                        // after it started stay cached.
                        lock.withLock {
                            // removeAll compares with equals, so it removes every cached element
                            // equal to any uploaded one.
                            getReportsUnlocked().removeAll(bugReports)
                        }
                        persistReports(context)
                    }
                }
                .addOnFailureListener {
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Copies the list under the lock and hands the copy to JsonStore outside it, so later cache
     * changes do not alter what is written. The write's outcome is discarded by
     * ReportLoadCallback.
     */
    fun persistReports(context: Context) {
        jsonStore.writeJson(
            context,
            lock.withLock { ArrayList(getReportsUnlocked()) },
            "bug_reports.json",
            ReportLoadCallback()
        )
    }

    /**
     * Both methods do nothing; it serves as the callback for writes whose result is ignored.
     */
    class ReportLoadCallback : Callback<ArrayList<BugReport>> {
        override fun onSuccess(data: ArrayList<BugReport>) {}
        override fun onFailure(throwable: Throwable, message: String?) {}
    }

    /**
     * Changes memory only; the file reflects the new report after the next persistReports.
     */
    fun addReport(bugReport: BugReport) {
        lock.withLock {
            getReportsUnlocked().add(bugReport)
        }
    }

    fun clearReports() {
        lock.withLock {
            getReportsUnlocked().clear()
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it or pass it to reportBugs
     * while the cache keeps changing.
     */
    fun getAllReports(): ArrayList<BugReport> {
        lock.withLock {
            return ArrayList(getReportsUnlocked())
        }
    }

    /**
     * When several reports share an id, the first one in list order is returned; null when none
     * matches.
     */
    fun findReportById(id: String): BugReport? {
        lock.withLock {
            return getReportsUnlocked().firstOrNull { it.id == id }
        }
    }

    fun findReportByProcessId(processId: String): BugReport? {
        lock.withLock {
            return getReportsUnlocked().firstOrNull { it.processId == processId }
        }
    }

    private fun uploadReport(
        weakContextReference: WeakReference<Context>,
        rootNode: String,
        appName: String,
        versionCode: String,
        report: BugReport
    ) {
        // If the context has been collected by the time the worker thread runs, get() yields null
        // and nothing is uploaded.
        weakContextReference.get()?.let {
            saveReportToFirebase(
                it,
                rootNode,
                appName,
                versionCode,
                report
            )
        }
    }

    /**
     * The report is not added to the cache here. A cached report with the same id is removed only
     * after a successful upload.
     */
    fun reportBug(
        context: Context,
        rootNode: String,
        appName: String,
        versionCode: String,
        report: BugReport
    ) {
        if (shouldShowDialog(context)) {
            showConfirmDialog(context)
        } else {
            val weakContextReference = WeakReference(context)
            // The thread only starts the write; its result arrives later through the Firebase
            // listeners.
            Thread {
                uploadReport(weakContextReference, rootNode, appName, versionCode, report)
            }.start()
        }
    }

    private fun uploadReports(
        weakContextReference: WeakReference<Context>,
        rootNode: String,
        appName: String,
        versionCode: String,
        reports: ArrayList<BugReport>
    ) {
        weakContextReference.get()?.let {
            saveReportsToFirebase(
                it,
                rootNode,
                appName,
                versionCode,
                reports
            )
        }
    }

    /**
     * The same list object is used after the upload to choose which cached reports to remove, so
     * changes made to it in the meantime change what is removed.
     */
    fun reportBugs(
        context: Context,
        rootNode: String,
        appName: String,
        versionCode: String,
        reports: ArrayList<BugReport>
    ) {
        // An empty list returns before any dialog or thread is started.
        if (reports.size == 0) {
            return
        }
        if (shouldShowDialog(context)) {
            showConfirmDialog(context)
        } else {
            val weakContextReference = WeakReference(context)
            Thread {
                uploadReports(weakContextReference, rootNode, appName, versionCode, reports)
            }.start()
        }
    }

    /**
     * On success the cache is replaced with the file's contents. On failure the cache is emptied,
     * so a missing or unreadable file leaves no reports.
     */
    fun loadReports(context: Context) {
        jsonStore.readList(
            context,
            "bug_reports.json",
            BugReport::class,
            object : Callback<ArrayList<BugReport>> {
                override fun onSuccess(data: ArrayList<BugReport>) {
                    lock.withLock {
                        // clearReports takes the lock again, which ReentrantLock allows. Holding
                        // the outer lock keeps the clear and addAll together, so no other thread
                        // sees the empty state between them.
                        clearReports()
                        getReportsUnlocked().addAll(data)
                    }
                }

                override fun onFailure(throwable: Throwable, message: String?) {
                    clearReports()
                }
            }
        )
    }

    fun removeReportById(id: String) {
        // Looks the report up under one lock acquisition and removes it under another; remove
        // drops the first element equal to the found report.
        val report = findReportById(id) ?: return
        lock.withLock {
            getReportsUnlocked().remove(report)
        }
    }

    fun removeReportByProcessId(processId: String) {
        val report = findReportByProcessId(processId) ?: return
        lock.withLock {
            getReportsUnlocked().remove(report)
        }
    }

    companion object {
        /**
         * Created eagerly with the companion, so every caller of getSharedInstance shares one
         * cache and one lock.
         */
        private val INSTANCE = ReportManager()

        fun getSharedInstance(): ReportManager {
            return INSTANCE
        }
    }
}
