/*
 * Collects error reports, stores them as JSON rows through ErrorLogManager, and drains the stored
 * rows to a logging server in background cycles. Builder assembles an ErrorList from app, device
 * and client details. sendErrorList serializes that list and inserts it on the IO dispatcher, and
 * a successful insert calls sendLogSilently. At most one send cycle is tracked at a time, in the
 * shared senderLogJob under a lock on the companion object. Each cycle selects stored logs and
 * transfers them; when the callback reports 1 the cycle clears itself and starts another, and an
 * empty store or any other result ends the chain.
 */
package com.skt.tid.common

import android.content.Context

import com.skt.tid.common.callback.DeleteLogsCallback
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.DeviceInfo
import com.skt.tid.common.data.Error
import com.skt.tid.common.data.ErrorList
import com.skt.tid.common.data.Optional
import com.skt.tid.common.data.SdkInfo
import com.skt.tid.common.data.VersionInfo
import com.skt.tid.common.network.LoggerTransferTask
import com.skt.tid.common.network.loggerTransferCoroutine
import com.skt.tid.common.repository.ErrorLogManager
import com.skt.tid.common.utils.CommonUtils
import com.skt.tid.common.utils.LogLevel
import com.skt.tid.common.utils.Logger

import java.io.PrintWriter
import java.io.StringWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val TAG = "_SSOCommon_"

class TidAppEvents(private val context: Context, var host: String? = null) {

    companion object {
        /**
         * This value is shared by all instances. Whichever of setServer or a constructor with a
         * non-null host runs last decides it, and it stays PROD if neither runs.
         */
        var statDomain: StatDomain = StatDomain.PROD

        // server
        private const val DEV = "dev"
        private const val QA = "qa"
        private const val STG = "stg"

        /**
         * Non-null while a send cycle is in progress. It is read and written only inside
         * synchronized(TidAppEvents).
         */
        private var senderLogJob: Job? = null

        @JvmStatic
        fun setLogEnable(enable: Boolean) {
            Logger.logEnabled = enable
        }

        fun setServer(host: String) {
            // Matching is by substring, and DEV is checked first. A host containing both "dev" and
            // "qa" maps to DEV, "stg-api" maps to STG, and a host with none of the three maps to
            // PROD.
            statDomain = when {
                host.contains(DEV) -> StatDomain.DEV
                host.contains(STG) || host.contains(QA) -> StatDomain.STG
                else -> StatDomain.PROD
            }
            Logger.log(LogLevel.DEBUG, TAG, "setServer statDomain:" + statDomain.domainName())
        }
    }

    private var loggerTransferTask: LoggerTransferTask? = null
    val errorLogManager: ErrorLogManager = ErrorLogManager(context)

    /**
     * Without a host, this leaves the shared statDomain as an earlier setServer or instance set
     * it.
     */
    init {
        if( host != null) {
            statDomain = getStatDomain()
            Logger.log(LogLevel.DEBUG, TAG, "init statDomain:" + statDomain.domainName())
        }
    }

    /**
     * Uses the same mapping as setServer but is null-tolerant: a null host yields PROD.
     */
    private fun getStatDomain(): StatDomain {
        return when {
            host?.contains(DEV) == true -> StatDomain.DEV
            host?.contains(STG) == true ||  host?.contains(QA) == true -> StatDomain.STG
            else -> StatDomain.PROD
        }
    }

    /**
     * A null list, or a serializer result of null, stores nothing. The catch only covers
     * serialization and launching, not the insert running later in the launched coroutine.
     */
    fun sendErrorList(errorList: ErrorList?) {
        try {
            if (errorList == null) {
                return
            }

            val errorString = CommonUtils.toJsonString(errorList)
            if (errorString != null) {
                // The insert runs asynchronously, so this method returns before the row exists.
                CoroutineScope(Dispatchers.IO).launch {
                    insertErrorLogCoroutine(this@TidAppEvents, errorString)
                }
            }

        } catch (e: Exception) {
            Logger.log(LogLevel.ERROR, TAG, e.message)
        }
    }

    /**
     * If a cycle is already running, this returns at once. Rows inserted meanwhile are only picked
     * up by that cycle's follow-up call after a result of 1, or else by the next successful
     * insert.
     */
    fun sendLogSilently() {
        try {
            // One caller at a time, so two inserts at once start one cycle.
            synchronized(TidAppEvents) {
                if (senderLogJob != null) {
                    Logger.log(LogLevel.DEBUG, TAG, "senderLogJob is Running")
                    return
                }

                // Stored before it starts, so a cycle that ends at once (destroySenderJob) clears it.
                val job = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
                    sendStoredLogsCoroutine(this@TidAppEvents)
                }
                senderLogJob = job
                // The job is started inside the lock. If its coroutine reaches destroySenderJob at
                // once on an IO thread, it blocks until this lock is released and then sees the
                // stored job.
                job.start()
            }

        } catch (e: Exception) {
            Logger.log(LogLevel.ERROR, TAG, e.message)
        }
    }

    /**
     * Cancels whatever job is stored and empties the slot. sendLogSilently refuses to launch again
     * until this has run.
     */
    internal fun destroySenderJob() {
        synchronized(TidAppEvents) {
            senderLogJob?.cancel()
            senderLogJob = null
        }
    }

    internal fun transferLogsToServer(errorList: ConvertData) {
        val errorString = CommonUtils.toJsonString(errorList)

        if (errorString != null) {
            Logger.log(LogLevel.DEBUG, TAG, "errorString:$errorString")

            // The callback clears the current job first, so the sendLogSilently call that follows
            // is not rejected as already running.
            val callback = DeleteLogsCallback { result ->

                destroySenderJob()

                if (result == 1) {
                    Logger.log(LogLevel.DEBUG, TAG, "selected logs have been deleted. Retry send remain logs.")
                    sendLogSilently()

                } else {
                    Logger.log(LogLevel.DEBUG, TAG, "send fail")
                }
            }

            val transferLogsCallback = TransferLogsCallback(this, errorList, callback)

            // The task is created once per instance and reused by every later cycle.
            if (loggerTransferTask == null) {
                loggerTransferTask = LoggerTransferTask(context)
            }

            loggerTransferTask?.let {
                // Coroutine 방식으로
                if (CommonUtils.isNetworkConnected(it.context)) {
                    // The transfer runs in the task's own scope, not in the sender job.
                    it.scope.launch {
                        loggerTransferCoroutine(it, errorString, transferLogsCallback)
                    }
                } else {
                    // Without a connection, no transfer is attempted. The delete call with an
                    // empty list still reports through the same callback, so its result decides
                    // whether the chain continues.
                    errorLogManager.deleteErrorLogsByList(emptyList(), callback)
                }
            }
        }
    }

    /**
     * code and subCode become the Error. Other fields start as empty strings, false or null.
     * Setters that take nullable strings keep the previous value when handed null, blank text or
     * the word "null".
     */
    class Builder(val context: Context, val code: String, private val subCode: String) {
        /**
         * Maximum number of stack trace lines kept in errorContent.
         */
        private val limitLevel = 5
        private var sdkVersion = ""
        private var accessTokens: String? = null
        private var loginId: String? = null
        private var fidoDeviceId: String? = null
        private var deviceId = ""
        private var requestURI: String? = null
        private var requestData: String? = null
        private var clientId = ""
        private var clientName = ""
        private var isChnlLogin = false
        private var isRealName = false
        // IAB WebView 패키지명 및 버전
        private var browserPkgName = ""
        private var inAppBrowserVer = ""

        //throwabale에 대한 처리
        private var throwable: Throwable? = null

        /**
         * Package version and device id are read from the context on every call, so build can be
         * called repeatedly and each result reflects the current values.
         */
        fun build(): ErrorList {
            val error = Error(code, subCode)

            val packageName = context.packageName
            val packageVersion = CommonUtils.getPackageVersion(context, packageName)
            val versionInfo = VersionInfo(packageVersion, sdkVersion)

            val sdkInfo = SdkInfo(clientId, clientName, isChnlLogin, isRealName)

            val deviceInfo = DeviceInfo(deviceId, CommonUtils.getDeviceId(context))
            val optional = Optional()

            if (throwable != null) {
                // 스택 트레이스 중 앞쪽 limitLevel 줄만 이어 붙임
                val writer = StringWriter()
                throwable!!.printStackTrace(PrintWriter(writer))
                // The kept lines are joined with no separator. For a single-line message, a
                // 20-line trace keeps the exception line plus its first four "at" frames, run
                // together.
                val lines = writer.toString().trim().split("\n")
                val builder = StringBuilder()
                var level = 0
                for (line in lines) {
                    if (level >= limitLevel) {
                        break
                    }
                    builder.append(line)
                    level++
                }
                val errorContent = builder.toString()

                optional.errorContent = errorContent

            }
            // Each of these fields is set only when the builder holds a value; otherwise Optional
            // keeps its own default.
            loginId?.let { optional.loginId = it }
            requestURI?.let { optional.requestURI = it }
            fidoDeviceId?.let { optional.fidoDeviceId = it }
            accessTokens?.let { optional.accessTokenInfo = it }
            requestData?.let { optional.requestData = it }

            // IAB WebView 패키지명 및 버전
            optional.browserPkgName = browserPkgName
            // Both browser fields are copied even when browserPkgName was never called, leaving
            // them empty strings.
            optional.inAppBrowserVer = inAppBrowserVer

            return ErrorList(error, versionInfo, sdkInfo, deviceInfo, optional)
        }

        /**
         * Returns false for null, for "null" in any letter case, and for whitespace-only text such
         * as "  ".
         */
        private fun String?.isValid(): Boolean {
            return this != null && !this.equals("null", true) && this.trim().isNotEmpty()
        }

        fun sdkVersion(sdkVersion: String): Builder {
            this.sdkVersion = sdkVersion
            return this
        }

        fun accessTokens(accessTokens: String?): Builder {
            if (accessTokens.isValid()) {
                this.accessTokens = accessTokens
            }
            return this
        }

        fun fidoDeviceId(deviceId: String?): Builder {
            if (deviceId.isValid()) {
                this.fidoDeviceId = deviceId
            }
            return this
        }

        /**
         * Unlike fidoDeviceId, this takes any string unchecked. build pairs it with the id that
         * CommonUtils derives from the context.
         */
        fun deviceId(deviceId: String): Builder {
            this.deviceId = deviceId
            return this
        }

        fun requestURI(requestURI: String?): Builder {
            if (requestURI.isValid()) {
                this.requestURI = requestURI
            }
            return this
        }

        fun requestData(requestData: String?): Builder {
            if (requestData.isValid()) {
                this.requestData = requestData
            }
            return this
        }

        /**
         * Each argument is applied independently. A null Boolean keeps the current flag, and
         * isValid has already excluded null before each !!.
         */
        fun clientInfo(clientId: String?, clientName: String?, isChnlLogin: Boolean?, isRealName: Boolean?): Builder {
            if (clientId.isValid()) {
                this.clientId = clientId!!
            }
            if (clientName.isValid()) {
                this.clientName = clientName!!
            }
            if (isChnlLogin != null) {
                this.isChnlLogin = isChnlLogin
            }
            if (isRealName != null) {
                this.isRealName = isRealName
            }
            return this
        }

        // IAB WebView 패키지명 및 버전
        fun browserPkgName(browserPkgName: String?): Builder {
            // Invalid input becomes the marker "N", and the version then comes from
            // getInAppBrowserVersion. A valid name gets the installed version of that package.
            this.browserPkgName = if (browserPkgName.isValid()) browserPkgName ?: "" else "N"
            // inAppBrowserVer
            this.inAppBrowserVer = if (this.browserPkgName == "N") CommonUtils.getInAppBrowserVersion(context) else CommonUtils.getPackageVersion(context, this.browserPkgName)
            return this
        }

        /**
         * A null argument keeps any throwable set earlier. Its stack trace is only rendered when
         * build runs.
         */
        fun throwable(throwable: Throwable?): Builder {
            if (throwable != null) {
                this.throwable = throwable
            }
            return this
        }
    }
}
