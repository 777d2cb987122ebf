/*
 * Synchronizes locally stored map files with a Drive folder named GeMMorgSync through the Drive
 * REST client, keeping all state in one singleton. CheckAuthTask creates the credential, resolves
 * the account and finds or creates the sync folder, then can start SyncTask. SyncTask reconciles
 * trashed cloud copies, compares local and cloud timestamps per map id and queues DownloadTask or
 * UploadTask runnables on a shared three-thread pool. The cached credential, Drive client, sync
 * folder and executor are shared by every task; createCredential drops the client and stopUpdating
 * replaces the executor. Results reach callers through the registered SyncListener,
 * ProgressListener and SingleUpdateListener objects.
 */
package elrevo.gemmorg.util

import android.Manifest
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File as DriveFile
import elrevo.gemmorg.lite.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import pub.devrel.easypermissions.EasyPermissions
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.text.Collator
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * State lives in object-level fields, so every activity passed in shares one credential, one
 * client, one cached folder and one pool.
 */
object GoogleDriveRestUtil {

	// Logger
	private const val TAG = "GoogleDriveRestUtil"

	/**
	 * Request codes handed to startActivityForResult and EasyPermissions; onActivityResult
	 * dispatches on the first three, so each must stay distinct from other request codes the
	 * calling activity uses.
	 */
	private const val REQUEST_ACCOUNT_PICKER = 1000
	private const val REQUEST_GOOGLE_PLAY_SERVICES = 1002
	private const val REQUEST_AUTHORIZATION = 1003
	private const val REQUEST_PERMISSION_GET_ACCOUNTS = 1004

	/**
	 * Cached Drive client, built lazily by getDriveService.
	 */
	private var mDriveService: Drive? = null
	@SuppressLint("StaticFieldLeak")
	private var mCredential: GoogleAccountCredential? = null

	/**
	 * Cached GeMMorgSync folder, filled by getSyncFolder or CheckAuthTask and cleared by
	 * clearCachedSyncFolder; while it is set, no Drive lookup for the folder happens.
	 */
	private var syncFolder: DriveFile? = null

	/**
	 * syncTask is the trash cleanup, and SyncTask gives up while it is running; checkAuthTask and
	 * updateTask keep a second auth check or sync from starting; updateSingleTask is cancelled
	 * when a newer single update starts.
	 */
	private var syncTask: Future<Unit>? = null
	private var checkAuthTask: Future<Unit>? = null
	private var updateTask: Future<Unit>? = null
	private var updateSingleTask: Future<Unit>? = null

	/**
	 * A var because stopUpdating and CheckAuthTask swap in a new pool after shutdown, so code must
	 * read the field each time rather than keep a reference.
	 */
	private var mExecutor = Executors.newFixedThreadPool(3) as ThreadPoolExecutor
	/**
	 * Listeners are only added, never removed; they receive callbacks from worker threads as well
	 * as the UI thread.
	 */
	private val syncListeners = ArrayList<SyncListener>()
	private val progressListeners = ArrayList<ProgressListener>()

	fun addSyncListener(listener: SyncListener) {
		syncListeners.add(listener)
	}

	/**
	 * Full Drive access plus the metadata scope, passed to the OAuth2 credential.
	 */
	private val mScopes = arrayOf(DriveScopes.DRIVE, DriveScopes.DRIVE_METADATA)

	fun addProgressListener(listener: ProgressListener) {
		progressListeners.add(listener)
	}

	/**
	 * Forces the next getSyncFolder call to search Drive again.
	 */
	fun clearCachedSyncFolder() {
		syncFolder = null
	}

	/**
	 * Any result other than SUCCESS also rebuilds the credential through refreshCredential, which
	 * drops the cached client and may open the account picker. The check therefore has side
	 * effects, and it runs before every Drive operation through getDriveService.
	 */
	fun isPlayServicesAvailable(activity: Activity): Boolean {
		val api = GoogleApiAvailability.getInstance()
		val code = api.isGooglePlayServicesAvailable(activity)

		return when {
			api.isUserResolvableError(code) -> {
				refreshCredential(activity)
				false
			}
			code != ConnectionResult.SUCCESS -> {
				refreshCredential(activity)
				false
			}
			else -> true
		}
	}

	/**
	 * Checks the authorization and starts a full sync, unless the executor is busy
	 * or a sync is already running; in that case the sync listeners are told that it failed.
	 */
	fun startSync(activity: Activity) {
		// The auth check runs in its own background task and is not awaited, so the sync below may
		// start before a new credential or sync folder exists.
		checkAuth(activity, false)

		// Idle means no transfer runnable is executing right now; runnables still queued in the
		// pool are not counted by activeCount.
		if (!isExecutorIdle() || updateTask != null && !updateTask!!.isDone) {
			syncListeners.forEach { it.onSyncFailed() }
		} else {
			// SyncTask runs on doAsync's pool, not mExecutor, so it does not count toward the idle
			// check above.
			updateTask = doAsync { SyncTask(activity).execute(this) }
		}
	}

	/**
	 * Stops running updates and deletes the trashed files of the sync folder in the background.
	 */
	fun startSyncTask(activity: Activity) {
		// Shutting down the pool interrupts running transfers and discards queued ones before the
		// cleanup starts; while this cleanup future runs, SyncTask reports failure.
		stopUpdating()

		syncTask = doAsync { CleanTrashTask(activity).execute(this) }
	}

	/**
	 * index and max are used only in the progress log line; calls made while offline or without
	 * Play services are dropped silently.
	 */
	fun uploadFile(activity: Activity, mapId: String, index: Int = 1, max: Int = 1) {
		if (!NetworkUtil.isOnline(activity)) {
			return
		}
		if (!isPlayServicesAvailable(activity)) {
			return
		}
		mExecutor.execute(UploadTask(activity, mapId, index, max))
	}

	/**
	 * Same gating as uploadFile; SyncTask calls it for each map whose cloud copy is newer.
	 */
	private fun downloadFile(activity: Activity, mapId: String, index: Int, max: Int) {
		if (!NetworkUtil.isOnline(activity)) {
			return
		}
		if (!isPlayServicesAvailable(activity)) {
			return
		}
		mExecutor.execute(DownloadTask(activity, mapId, index, max))
	}

	/**
	 * Moves the live cloud copy to the Drive trash rather than deleting it; CleanTrashTask later
	 * deletes trashed files for good.
	 */
	fun trashFile(activity: Activity, mapId: String) {
		if (!NetworkUtil.isOnline(activity)) {
			return
		}
		if (!isPlayServicesAvailable(activity)) {
			return
		}
		mExecutor.execute(TrashTask(activity, mapId))
	}

	/**
	 * A successful pick stores the account and reruns the auth check with startSync set, so a full
	 * sync follows. Cancelling the picker with no account chosen, or cancelling the authorization
	 * screen, turns the cloud sync preference off.
	 */
	fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
		AppLogger.log(TAG, "executeOnActivityResult")
		when (requestCode) {
			REQUEST_GOOGLE_PLAY_SERVICES    -> {
				if (resultCode != Activity.RESULT_OK) {
					// A failed Play services resolution is checked again, which rebuilds the
					// credential as a side effect.
					isPlayServicesAvailable(activity)
				}
			}
			REQUEST_ACCOUNT_PICKER          -> {
				if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
					val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
					setAccountName(activity, accountName)
					checkAuth(activity, true)
				} else if (resultCode == Activity.RESULT_CANCELED) {
					if (mCredential != null && mCredential?.selectedAccountName == null) {
						disableCloudSync(activity)
					}
					AppLogger.log(TAG, "Account unspecified")
				}
			}
			REQUEST_AUTHORIZATION           -> {
				if (resultCode == Activity.RESULT_OK) {
					checkAuth(activity, true)
				}
				if (resultCode == Activity.RESULT_CANCELED) {
					disableCloudSync(activity)
					AppLogger.log(TAG, "Recoverable auth failed")
				}
			}
		}
	}

	fun requestAccount(activity: Activity) {
		chooseAccount(activity)
	}

	fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		try {
			// A NullPointerException thrown while EasyPermissions dispatches the result is caught
			// and ignored.
			EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, activity)
		} catch (e: NullPointerException) {
		}
	}

	/**
	 * Stores the name under accountName in the default preferences, the key createCredential
	 * reads, so the choice carries over to later credentials; a null name changes nothing.
	 */
	private fun setAccountName(activity: Activity, accountName: String?) {
		AppLogger.log(TAG, "setAccountName")
		if (accountName != null) {
			mCredential?.selectedAccountName = accountName
			AppLogger.log(TAG, "AccountName: $accountName")
			val settings = PreferenceManager.getDefaultSharedPreferences(activity)
			val editor = settings.edit()
			editor.putString("accountName", accountName)
			editor.apply()
		}
	}

	/**
	 * Builds a fresh credential and, when no account name was saved, starts account selection.
	 */
	private fun refreshCredential(activity: Activity) {
		createCredential(activity)
		if (mCredential?.selectedAccountName == null) {
			chooseAccount(activity)
		}
	}

	/**
	 * Creates the folder in the Drive root with no parent set; the returned file carries the id
	 * used later in parent queries.
	 */
	private fun createSyncFolder(activity: Activity): DriveFile {
		// Create the sync folder in Drive
		val folderMetaData = DriveFile()
		folderMetaData.name = "GeMMorgSync"
		folderMetaData.mimeType = "application/vnd.google-apps.folder"
		return getDriveService(activity).files().create(folderMetaData).execute()
	}

	/**
	 * A permanent delete that bypasses the Drive trash.
	 */
	private fun deleteFile(activity: Activity, id: String) {
		AppLogger.log(TAG, "Deleting: $id")
		getDriveService(activity).files().delete(id).execute()
	}

	/**
	 * Downloads the file content; an IOException is printed and turned into null, which
	 * DownloadTask treats as nothing to download.
	 */
	private fun openDownloadStream(drive: Drive, file: DriveFile): InputStream? {
		return try {
			val request = drive.files().get(file.id)
			request.setFields("id, name, mimeType")
			request.executeMediaAsInputStream()
		} catch (e: IOException) {
			e.printStackTrace()
			null
		}
	}

	/**
	 * Creates the Drive API client credential.
	 */
	private fun createCredential(activity: Activity): GoogleAccountCredential {
		val settings = PreferenceManager.getDefaultSharedPreferences(activity)
		// The credential is also stored in mCredential. getDriveService builds its client with
		// mCredential and keeps it until a new credential is created here.
		val credential = GoogleAccountCredential.usingOAuth2(
			activity, listOf(*mScopes)
		).apply {
			backOff = ExponentialBackOff()
			// The account comes from the default preferences; with none saved it stays null, and
			// callers then send the user to chooseAccount.
			selectedAccountName = settings.getString("accountName", null)
			mCredential = this
			mDriveService = null
		}

		return credential
	}

	@Throws(NotReadyException::class)
	private fun getSyncFolder(activity: Activity): DriveFile? {
		// findFile is called with existInDrive false, so the folder lookup does not recurse into
		// getSyncFolder; it also deletes all but one non-trashed GeMMorgSync folder when several
		// exist.
		if (syncFolder == null) {
			syncFolder = findFile(activity, "GeMMorgSync", false, false, trashed = false)
		}

		return syncFolder
	}

	@Throws(NotReadyException::class)
	private fun getDriveService(activity: Activity): Drive {
		// Every call rechecks Play services and throws NotReadyException when they are
		// unavailable, even if a client is cached.
		if (!isPlayServicesAvailable(activity)) {
			throw NotReadyException()
		}
		return mDriveService ?: run {
			val transport = AndroidHttp.newCompatibleTransport()
			val jsonFactory = GsonFactory.getDefaultInstance()
			Drive.Builder(transport, jsonFactory, mCredential ?: createCredential(activity))
				.setApplicationName(activity.getString(R.string.app_name))
				.build().apply { mDriveService = this }
		}
	}

	/**
	 * Pages through all matching files, then keeps one and permanently deletes the others, so any
	 * search reduces a name duplicated in Drive to one file. With isMapId the query matches names
	 * containing the first 24 characters of title, so title must be at least 24 characters long.
	 */
	fun findFile(activity: Activity, title: String, existInDrive: Boolean, isMapId: Boolean, trashed: Boolean): DriveFile? {
		val service = getDriveService(activity)

		AppLogger.log(TAG, "Searching a file: $title")

		val files = ArrayList<DriveFile>()
		val request = service.files().list()
			.set("orderBy", "createdTime desc")
			.setFields("nextPageToken, files(createdTime,id,name)")
		// For title abc with isMapId false and trashed false, the query is name='abc' and
		// trashed=false; existInDrive appends a parents clause with the sync folder id.
		var searchQuery = if (isMapId) {
			String.format("name contains '%s' and trashed=%s", title.subSequence(0, 24), trashed.toString())
		} else {
			String.format("name='%s' and trashed=%s", title, trashed.toString())
		}

		if (existInDrive) {
			// Without a sync folder nothing can be inside it, so the search returns null before
			// any listing.
			val folder = getSyncFolder(activity) ?: return null

			searchQuery += String.format(" and '%s' in parents", folder.id)
		}

		request.q = searchQuery

		// Each page's token is fed back into the same request until Drive returns no token or an
		// empty one.
		do {
			val result = request.execute()

			for (file in result.files) {
				files.add(file)
				AppLogger.log(TAG, "Found: ${file.name}")
			}

			request.pageToken = result.nextPageToken
		} while (request.pageToken != null && request.pageToken.isNotEmpty())

		if (files.isNotEmpty()) {
			// The comparator puts files without a createdTime after dated ones and otherwise
			// orders them by the text of their millisecond createdTime; the file that sorts last
			// is returned and the others are deleted from Drive.
			files.sortWith(FileNameComparator)
			files.forEach {
				AppLogger.log(TAG, "Candidates: ${it.name}")
				if (it != files.last()) {
					deleteFile(activity, it.id)
				}
			}

			return files.last()
		} else {
			return null
		}
	}

	fun updateSingle(activity: Activity, mapId: String, listener: SingleUpdateListener) {
		// Only one single update runs at a time: starting another cancels the previous future, and
		// the task checks isCancelled before reporting, so a cancelled run stays silent.
		updateSingleTask?.cancel(true)

		updateSingleTask = doAsync {
			try {
				if (needsDownload(activity, mapId)) {
					if (updateSingleTask?.isCancelled == true) {
						return@doAsync
					}
					// The download runs on its own cached pool rather than mExecutor, so it does
					// not wait behind sync transfers, and the watchdog below, which waits only for
					// this decision, does not limit it.
					Executors.newCachedThreadPool().execute(
						object : DownloadTask(activity, mapId) {
							// Set only when the whole file has been written, so run can report
							// failure for every other outcome.
							private var downloaded = false

							override fun onDownloaded(mapId: String) {
								AppLogger.log(TAG, "updateSingle: Success $mapId")
								downloaded = true
								super.onDownloaded(mapId)
								listener.onUpdated(true, mapId)
							}

							override fun run() {
								super.run()
								// A download that failed or found no file updated nothing
								if (!downloaded) listener.onUpdated(false, mapId)
							}
						}
					)
				} else {
					if (updateSingleTask?.isCancelled == true) {
						return@doAsync
					}
					listener.onUpdated(false, mapId)
				}
			} catch (e: FileNotFoundException) {
				val file = FileUtil.getMapFile(activity, mapId)
				if (file.exists()) {
					file.delete()
					syncListeners.forEach { it.onDeleted(mapId) }
				}
				listener.onRemoved(mapId)

				AppLogger.log(TAG, "updateSingle: Deleted $mapId")
			} catch (e: Exception) {
				if (updateSingleTask?.isCancelled == true) {
					return@doAsync
				}
				listener.onUpdated(false, mapId)
				e.printStackTrace()
			}
		}

		// Watchdog: waits up to five seconds for the decision task; on timeout it cancels that
		// task and reports no update.
		doAsync {
			try {
				updateSingleTask?.get(5L, TimeUnit.SECONDS)
			} catch (e: TimeoutException) {
				AppLogger.log(TAG, "updateSingle: Canceled $mapId")
				updateSingleTask?.cancel(true)

				listener.onUpdated(false, mapId)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Returns true only when the name of the live cloud copy carries a newer timestamp than the
	 * local file. A parsed cloud value of 1700 against a local 1600 gives true; equal or older
	 * gives false. With no live copy but a trashed one it throws FileNotFoundException; offline or
	 * without Play services it returns false.
	 */
	@Throws(Exception::class)
	private fun needsDownload(activity: Activity, mapId: String): Boolean {
		// Check cloud files
		if (isPlayServicesAvailable(activity) && NetworkUtil.isOnline(activity)) {
			val file = findFile(activity, mapId, true, true, false)
			if (file != null) {
				val gmmFileName = file.name
				val nameArr = FileUtil.parseMapName(gmmFileName)
				if (nameArr != null) {
					// Long.decode also reads hex prefixes and treats a leading zero as octal.
					val cloudTimestamp = java.lang.Long.decode(nameArr[1])
					val localMapFile = FileUtil.getMapFile(activity, mapId)
					val localTimestamp = FileUtil.getFileTimestamp(localMapFile)
					if (cloudTimestamp > localTimestamp) {
						return true
					}
				}
				return false
			} else if (findFile(activity, mapId, true, true, true) != null) {
				throw FileNotFoundException()
			}
		}
		return false
	}

	/**
	 * Skipped entirely while offline; a second call while a check is still running is ignored,
	 * including its startSync flag.
	 */
	fun checkAuth(activity: Activity, startSync: Boolean) {
		AppLogger.log(TAG, "checkAuth")
		if (!NetworkUtil.isOnline(activity)) {
			AppLogger.log(TAG, "Devise is not online")
			return
		}

		if (checkAuthTask != null && !checkAuthTask!!.isDone) {
			AppLogger.log(TAG, "checkAuthTask is running")
		} else {
			checkAuthTask = doAsync { CheckAuthTask(activity, startSync).execute(this) }
		}
	}

	/**
	 * Attempts to set the account used with the API credentials. If an account
	 * name was previously saved it will use that one; otherwise an account
	 * picker dialog will be shown to the user. Note that the setting the
	 * account to use with the credentials object requires the app to have the
	 * GET_ACCOUNTS permission, which is requested here if it is not already
	 * present.
	 */
	fun chooseAccount(activity: Activity) {
		AppLogger.log(TAG, "Choose account")
		if (EasyPermissions.hasPermissions(activity, Manifest.permission.GET_ACCOUNTS)) {
			// Start a dialog from which the user can choose an account
			val settings = activity.getPreferences(Context.MODE_PRIVATE)
			// Reads the activity's own private preferences, a separate store from the default
			// preferences that setAccountName writes.
			val accountName = settings.getString("accountName", null)
			if (accountName != null) {
				mCredential?.selectedAccountName = accountName
			} else {
				// The picker result returns through onActivityResult with REQUEST_ACCOUNT_PICKER.
				activity.startActivityForResult(
					mCredential?.newChooseAccountIntent(),
					REQUEST_ACCOUNT_PICKER
				)
			}
		} else {
			// Request the GET_ACCOUNTS permission via a user dialog
			EasyPermissions.requestPermissions(
				activity,
				"This app needs to access your Google account (via Contacts).",
				REQUEST_PERMISSION_GET_ACCOUNTS,
				Manifest.permission.GET_ACCOUNTS
			)
		}
	}

	/**
	 * Turns off the preference that isCloudSyncEnabled reads; that preference defaults to false
	 * when never set.
	 */
	private fun disableCloudSync(activity: Activity) {
		val settings = PreferenceManager.getDefaultSharedPreferences(activity)
		val editor = settings.edit()
		editor.putBoolean("pref_enable_sync_with_cloud", false)
		editor.apply()
	}

	fun isCloudSyncEnabled(activity: Activity): Boolean {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
			"pref_enable_sync_with_cloud", false
		)
	}

	/**
	 * shutdownNow interrupts running transfers and drops queued ones, and a new pool replaces it,
	 * so later uploadFile and downloadFile calls still run. Transfer tasks call this on errors,
	 * which stops every other transfer too.
	 */
	fun stopUpdating() {
		if (updateTask != null && !updateTask!!.isCancelled) {
			updateTask!!.cancel(true)
		}
		mExecutor.shutdownNow()
		mExecutor = Executors.newFixedThreadPool(3) as ThreadPoolExecutor
		AppLogger.log(TAG, "Stopped updating")
	}

	/**
	 * activeCount is approximate and counts only runnables that are executing.
	 */
	private fun isExecutorIdle(): Boolean {
		AppLogger.log(TAG, "Executor active task count: " + mExecutor.activeCount)
		return mExecutor.activeCount == 0
	}

	/**
	 * Shows the consent screen carried by the exception; its result comes back as
	 * REQUEST_AUTHORIZATION.
	 */
	private fun handleRecoverableAuth(activity: Activity, exception: UserRecoverableAuthIOException) {
		AppLogger.log(TAG, "Recoverable auth")
		activity.startActivityForResult(exception.intent, REQUEST_AUTHORIZATION)
	}

	/**
	 * Open so that updateSingle can hook onDownloaded and run. Writes the live cloud copy over
	 * <mapId>.gmz in the data directory; onDownloaded fires only after the whole stream has been
	 * copied, and a missing file or stream returns without it.
	 */
	private open class DownloadTask(
		private val activity: Activity,
		private val mapId: String,
		private val index: Int = 1,
		private val max: Int = 1
	) : Runnable {
		open fun onDownloaded(mapId: String) {
			syncListeners.forEach { it.onDownloaded(mapId) }
			AppLogger.log(TAG, "Downloaded successfully: $mapId")
		}

		override fun run() {
			AppLogger.log(TAG, "Downloading: $index/$max: $mapId")
			try {
				val drive = getDriveService(activity)
				val file = findFile(activity, mapId, true, true, false) ?: return

				val localDir = FileUtil.getDataDirectory(activity)
				val localFile = File(localDir, "$mapId.gmz")
				val inputStream = openDownloadStream(drive, file) ?: return
				inputStream.use {
					BufferedOutputStream(FileOutputStream(localFile)).use { output ->
						val buffer = ByteArray(8 * 1024)
						var bytesRead: Int
						do {
							bytesRead = inputStream.read(buffer)
							if (bytesRead != -1) {
								output.write(buffer, 0, bytesRead)
							}
						} while (bytesRead != -1)
					}
				}

				onDownloaded(mapId)
			} catch (e: UserRecoverableAuthIOException) {
				// Any failure stops all transfers through stopUpdating; only the generic case
				// prints a stack trace.
				stopUpdating()
			} catch (e: UnknownHostException) {
				stopUpdating()
			} catch (e: InterruptedIOException) {
				stopUpdating()
			} catch (e: Exception) {
				stopUpdating()
				e.printStackTrace()
			}
		}
	}

	/**
	 * Marks the live cloud copy as trashed with a metadata update; failures are only printed and
	 * do not call stopUpdating.
	 */
	private class TrashTask(
		private val activity: Activity,
		private val mapId: String
	) : Runnable {
		fun onTrashed(mapId: String) {
			AppLogger.log(TAG, "Trashed successfully: $mapId")
		}

		override fun run() {
			AppLogger.log(TAG, "Trashing: $mapId")
			try {
				val file = findFile(activity, mapId, true, true, false)
				if (file == null) {
					AppLogger.log(TAG, "File not found: $mapId")
					return
				}

				val trashedFile = DriveFile().apply { trashed = true }
				getDriveService(activity).files().update(file.id, trashedFile).execute()

				onTrashed(mapId)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Thrown by needsDownload and caught in updateSingle; it is unrelated to
	 * java.io.FileNotFoundException.
	 */
	class FileNotFoundException : Exception()

	/**
	 * getLocalTimestamp returns the second constructor argument; getRemoteTimestamp returns the
	 * third, which setRemoteTimestamp replaces. The callers below rely on this pairing and use -1
	 * or 0 for a side that has no file.
	 */
	class FileTimestamps(mapId: String, private var remoteTimestamp: Long, private var localTimestamp: Long) {

		fun getRemoteTimestamp() = localTimestamp

		fun getLocalTimestamp() = remoteTimestamp

		fun setRemoteTimestamp(timestamp: Long) {
			localTimestamp = timestamp
		}
	}

	/**
	 * Thrown by getDriveService when Play services are unavailable.
	 */
	class NotReadyException : Exception()

	private object FileNameComparator : Comparator<DriveFile> {
		override fun compare(o1: DriveFile, o2: DriveFile): Int {
			try {
				return if (o1.createdTime == null) {
					AppLogger.log(TAG, "o1: null")
					1
				} else if (o2.createdTime == null) {
					AppLogger.log(TAG, "o2: null")
					-1
				} else {
					AppLogger.log(TAG, "o1: " + o1.createdTime.value)
					AppLogger.log(TAG, "o2: " + o2.createdTime.value)

					val collator = Collator.getInstance()
					// Compares the decimal text of the millisecond values through a locale
					// Collator.
					collator.compare(o1.createdTime.value.toString(), o2.createdTime.value.toString())
				}
			} catch (e: NullPointerException) {
				AppLogger.log(TAG, "compare: NullPointerException")
			}

			// A NullPointerException during comparison falls through to 0, treating the pair as
			// equal.
			return 0
		}
	}

	/**
	 * Runs on a doAsync thread, and the order matters: the credential must exist before the
	 * account check, and the account before any Drive call for the sync folder, which is created
	 * when not found. Without an account it opens selection and stops; the follow-up sync then
	 * comes from onActivityResult.
	 */
	private class CheckAuthTask(private val activity: Activity, private val startSync: Boolean) {

		fun execute(context: AnkoAsyncContext<GoogleDriveRestUtil>) {
			try {
				if (isPlayServicesAvailable(activity)) {

					AppLogger.log(TAG, "Checking auth")

					createCredential(activity)

					AppLogger.log(TAG, "mCredential.getSelectedAccountName(): " + mCredential?.selectedAccountName)

					if (mCredential?.selectedAccountName == null) {
						chooseAccount(activity)
						return
					}
					syncFolder = getSyncFolder(activity)
					if (syncFolder == null) {
						syncFolder = createSyncFolder(activity)
					}

					// Restores a usable pool if the current one has been shut down, before a sync
					// queues transfers on it.
					if (mExecutor.isShutdown) {
						mExecutor = Executors.newFixedThreadPool(3) as ThreadPoolExecutor
					}
				}
			} catch (e: NotReadyException) {
				return
			} catch (e: UserRecoverableAuthIOException) {
				handleRecoverableAuth(activity, e)
				return
			} catch (e: Exception) {
				e.printStackTrace()
				return
			}

			// Reached when every step above succeeded and also when Play services were
			// unavailable; the sync then starts from the UI thread.
			context.uiThread {
				if (startSync) {
					GoogleDriveRestUtil.startSync(activity)
				}
			}
		}
	}

	/**
	 * Reports four stages to progress listeners: trash reconciliation, local listing, cloud
	 * listing and queueing of transfers.
	 */
	private class SyncTask(private val activity: Activity) {
		fun execute(context: AnkoAsyncContext<GoogleDriveRestUtil>) {
			progressListeners.forEach {
				it.onStageCount(4)
				it.onStarted()
			}

			// finished becomes true once transfers have been queued, not when they complete; being
			// offline, a running trash cleanup, a missing sync folder or any exception makes it
			// false.
			val finished = try {
				if (!NetworkUtil.isOnline(activity)) {
					AppLogger.log(TAG, "Device is offline")
					false
				} else if (syncTask != null && !syncTask!!.isCancelled && !syncTask!!.isDone) {
					false
				} else {
					progressListeners.forEach { it.onStageChanged(1) }
					updateTrashedFiles(activity)

					val mapInfoMap = HashMap<String, FileTimestamps>()

					progressListeners.forEach { it.onStageChanged(2) }
					AppLogger.log(TAG, "Getting local file list")
					FileUtil.listMapFiles(activity, -1)?.forEach {
						val mapId = FileUtil.getMapId(it)
						val fileTimestamp = FileUtil.getFileTimestamp(FileUtil.getMapFile(activity, mapId))
						// A local map with 1600 and a cloud name with 1700 give local 1600 and
						// remote 1700, so it is downloaded; a local-only map keeps remote -1 and
						// is uploaded; a cloud-only map has local -1 and is downloaded; equal
						// values queue nothing.
						mapInfoMap[mapId] = FileTimestamps(mapId, fileTimestamp, -1L)
					}

					progressListeners.forEach { it.onStageChanged(3) }
					AppLogger.log(TAG, "Getting cloud file list")
					val cloudFileNames = listFileIds(activity, false)
					if (cloudFileNames == null) {
						false
					} else {
						cloudFileNames.forEach {
							val nameArr = FileUtil.parseMapName(it)
							// Names that do not parse into exactly an id and a timestamp are
							// ignored.
							if (nameArr != null && nameArr.size == 2) {
								val mapId = nameArr[0]
								val cloudTimestamp = java.lang.Long.decode(nameArr[1])
								var fileTimestamp = mapInfoMap[mapId]
								fileTimestamp?.setRemoteTimestamp(cloudTimestamp)
								if (fileTimestamp == null) {
									fileTimestamp = FileTimestamps(mapId, -1L, cloudTimestamp)
								}
								mapInfoMap[mapId] = fileTimestamp
							}
						}

						progressListeners.forEach { it.onStageChanged(4) }
						AppLogger.log(TAG, "Started updating")
						// max and i feed only the transfer log lines.
						val max = mapInfoMap.size
						for ((i, mapId) in mapInfoMap.keys.withIndex()) {
							val file = mapInfoMap[mapId] ?: break
							val localTimestamp = file.getLocalTimestamp()
							val remoteTimestamp = file.getRemoteTimestamp()
							if (localTimestamp < remoteTimestamp) {
								downloadFile(activity, mapId, i, max)
							} else if (localTimestamp > remoteTimestamp) {
								uploadFile(activity, mapId, i, max)
							}
						}
						true
					}
				}
			} catch (e: UserRecoverableAuthIOException) {
				handleRecoverableAuth(activity, e)
				false
			} catch (e: UnknownHostException) {
				stopUpdating()
				false
			} catch (e: InterruptedIOException) {
				stopUpdating()
				false
			} catch (e: Exception) {
				e.printStackTrace()
				false
			}

			context.uiThread {
				syncListeners.forEach {
					if (finished) {
						it.onSyncSucceeded()
					} else {
						it.onSyncFailed()
					}
				}
			}

			// Runs on the worker thread right away, so it can reach progress listeners before the
			// posted success or failure callbacks.
			progressListeners.forEach { it.onFinished() }
		}

	}

	/**
	 * Permanently deletes, page by page, each trashed file whose parent is the sync folder.
	 */
	private class CleanTrashTask(private val activity: Activity) {

		fun execute(context: AnkoAsyncContext<GoogleDriveRestUtil>) {
			try {
				// Get cloud files query
				val drive = getDriveService(activity)
				val folder = getSyncFolder(activity) ?: return
				val query = String.format("trashed=true and '%s' in parents", folder.id)

				val request = drive.files().list().set("orderBy", "createdDate desc")
					.setFields("nextPageToken, files(id,name)")
				request.q = query
				do {
					// The inner catch also takes auth and host errors from listing, since they are
					// IOExceptions, and ends the loop; the outer handlers therefore cover only
					// getting the client and the folder.
					try {
						val result = request.execute()
						for (file in result.files) {
							drive.files().delete(file.id).execute()
						}
						request.pageToken = result.nextPageToken
					} catch (e: IOException) {
						e.printStackTrace()
						request.pageToken = null
					}
				} while (request.pageToken != null && request.pageToken.isNotEmpty())
			} catch (e: UserRecoverableAuthIOException) {
				handleRecoverableAuth(activity, e)
			} catch (e: UnknownHostException) {
			} catch (e: Exception) {
				e.printStackTrace()
			}

			// Logged whether or not the cleanup succeeded.
			AppLogger.log(TAG, "Cleaned trash")
		}

	}

	/**
	 * Deletes local maps whose cloud copy was trashed and not replaced. A local 1600 with only a
	 * trashed copy at 1700 is deleted; a local 1800 against that trashed 1700 is kept, and
	 * SyncTask later uploads it. Zero marks a missing side, so ids with no local file or no
	 * trashed copy are skipped.
	 */
	private fun updateTrashedFiles(activity: Activity) {
		val localFiles = FileUtil.listMapFiles(activity, -1) ?: return

		AppLogger.log(TAG, "Updating trashed maps")

		val fileList = HashMap<String, FileTimestamps>()
		for (o in localFiles) {
			val mapId = FileUtil.getMapId(o)
			val fileTimestamp = FileTimestamps(mapId, FileUtil.getFileTimestamp(o), 0)
			fileList[mapId] = fileTimestamp
		}

		listFileIds(activity, true)?.forEach {
			val nameArr = FileUtil.parseMapName(it)
			if (nameArr != null) {
				val mapId = nameArr[0]
				val remoteTimestamp = java.lang.Long.decode(nameArr[1])
				var fileTimestamp = fileList[mapId]
				fileTimestamp?.setRemoteTimestamp(remoteTimestamp)
				if (fileTimestamp == null) {
					fileTimestamp = FileTimestamps(mapId, 0, remoteTimestamp)
				}
				fileList[mapId] = fileTimestamp
			}
		} ?: return

		// Ids that still have a live cloud copy are left alone, even if older copies sit in the
		// trash.
		listFileIds(activity, false)?.let { cloudFiles ->
			// remove not trashed
			val removeList = ArrayList<String>()
			for (fileName in cloudFiles) {
				// Cloud names carry the map id and a timestamp; the list is keyed by map id
				val mapId = FileUtil.parseMapName(fileName)?.get(0)
				if (mapId != null && fileList.containsKey(mapId)) {
					removeList.add(mapId)
				}
			}
			for (key in removeList) {
				fileList.remove(key)
			}
		}

		for (key in fileList.keys) {
			val fileTimestamp = fileList[key] ?: return
			val localTimestamp = fileTimestamp.getLocalTimestamp()
			val remoteTimestamp = fileTimestamp.getRemoteTimestamp()

			if (localTimestamp <= remoteTimestamp && localTimestamp != 0L && remoteTimestamp != 0L) {
				val file = FileUtil.getMapFile(activity, key)
				if (file.exists()) {
					file.delete()
					syncListeners.forEach { it.onDeleted(key) }
					AppLogger.log(TAG, "Deleted local: $key")
				}
			}
		}

	}

	/**
	 * Returns the names, not the ids, of the sync folder's trashed or live children; null when
	 * there is no sync folder, an empty list when the folder is empty.
	 */
	private fun listFileIds(activity: Activity, trashed: Boolean): List<String>? {
		val cloudFiles = ArrayList<String>()

		val service = getDriveService(activity)

		getSyncFolder(activity)?.let { syncFolder ->
			// Get cloud files query
			val query = String.format("trashed=%s and '%s' in parents", trashed.toString(), syncFolder.id)

			val request = service.files().list().set("orderBy", "createdTime desc")
				.setFields("nextPageToken, files(id,name)")
			request.q = query
			do {
				val result = request.execute()
				for (file in result.files) {
					cloudFiles.add(file.name)
				}
				request.pageToken = result.nextPageToken
			} while (request.pageToken != null && request.pageToken.isNotEmpty())

			AppLogger.log(TAG, String.format(Locale.US, "Listed: %d files", cloudFiles.size))

			return cloudFiles
		}
		return null
	}

	/**
	 * Replaces the cloud copy: a live copy found by map id is deleted permanently before the file
	 * is created inside the sync folder, under the name from FileUtil.getDriveName. A missing
	 * folder returns without uploading, and any failure stops all transfers.
	 */
	private class UploadTask(
		private val activity: Activity,
		private val mapId: String,
		private val index: Int,
		private val max: Int
	) : Runnable {
		fun onUploaded(mapId: String) {
			syncListeners.forEach { it.onUploaded(mapId) }
			AppLogger.log(TAG, "Uploaded successfully: $mapId")
		}

		override fun run() {
			AppLogger.log(TAG, "Uploading: $index/$max: $mapId")
			try {
				val fileName = FileUtil.getDriveName(activity, mapId)
				val fileMetaData = DriveFile().apply { name = fileName }
				val dataFolder = getSyncFolder(activity)

				if (dataFolder == null) {
					AppLogger.log(TAG, "No data folder")
					return
				}

				// The parent is set only for a non-empty folder id; otherwise Drive places the
				// file in the root.
				if (dataFolder.id.isNotEmpty()) {
					fileMetaData.parents = listOf(dataFolder.id)
				}
				val file = FileUtil.getMapFile(activity, mapId)
				val mediaContent = FileContent("", file)

				val drive = getDriveService(activity)

				// Delete if exist
				findFile(activity, mapId, true, true, false)?.let {
					drive.files().delete(it.id).execute()
				}

				drive.files().create(fileMetaData, mediaContent).execute()

				onUploaded(mapId)
			} catch (e: IOException) {
				stopUpdating()
			} catch (e: Exception) {
				stopUpdating()
				e.printStackTrace()
			}
		}
	}

	/**
	 * SyncTask calls onStageCount(4), onStarted, onStageChanged up to the stage it reaches, and
	 * onFinished, all from its worker thread.
	 */
	interface ProgressListener {
		fun onStarted()
		fun onStageChanged(pos: Int)
		fun onStageCount(count: Int)
		fun onFinished()
	}

	/**
	 * onSyncSucceeded and onSyncFailed from SyncTask arrive on the UI thread, and startSync calls
	 * onSyncFailed on the caller's thread; the other callbacks come from worker threads.
	 */
	interface SyncListener {
		fun onDownloaded(mapId: String)
		fun onDeleted(mapId: String)
		fun onSyncSucceeded()
		fun onUploaded(mapId: String)
		fun onSyncFailed()
	}

	/**
	 * onUpdated(false) covers no newer copy, failure and timeout, and can come from the watchdog
	 * as well as from the task; onRemoved follows a local deletion for a trashed cloud copy.
	 */
	interface SingleUpdateListener {
		fun onUpdated(isUpdated: Boolean, mapId: String)
		fun onRemoved(mapId: String)
	}
}
