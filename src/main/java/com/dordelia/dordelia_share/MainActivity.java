/*
 * Hosts a Flutter UI and connects six named method channels to Android platform work: receiving
 * shared files, saving files to public Downloads, opening folders and links, reporting the app's
 * signing certificate digest, verifying and installing an update APK, and quick-settings quick
 * receive. configureFlutterEngine registers the handlers, each a static method that gets the
 * activity passed in and answers through its ChannelResult, mostly with a status string, a map or
 * null rather than a channel error. Shared files from SEND intents are copied by
 * collectSharedFiles into the cache directory, and their paths wait in the locked
 * pendingSharedPaths list until Dart consumes them. Quick receive state lives in
 * quickReceivePending together with the current intent, which onNewIntent replaces before either
 * is read.
 */
package com.dordelia.dordelia_share;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.ArrayExtensions;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.CloseableHelpers;
import unnamed.CollectionExtensions;
import unnamed.CoreFunctions;
import unnamed.DispatchingRunnable;
import unnamed.EmptyImmutableList;
import unnamed.FileExtensions;
import unnamed.FlutterHostActivity;
import unnamed.IndexedFunction;
import unnamed.KeyValuePair;
import unnamed.MapFactory;
import unnamed.PathStrings;
import unnamed.PlatformMethodChannel;
import unnamed.StreamExtensions;
import unnamed.StringExtensions;
import unnamed.TileRequestCallback;

public final class MainActivity extends FlutterHostActivity {
    /**
     * Zero serves two roles: it is an empty bit mask for openSharedFolder, so both path and folder
     * are honoured, and it means "no extra flags" for the PackageManager lookups in
     * handleUpdateCall.
     */
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Kept so the share channel outlives configureFlutterEngine; its handler reads
     * pendingSharedPaths, not this field.
     */
    public PlatformMethodChannel shareChannel;
    /**
     * Null until configureFlutterEngine runs; onNewIntent checks for that before pushing a
     * quickReceive call to Dart.
     */
    public PlatformMethodChannel quickActionsChannel;

    // Paths copied from share intents; guarded by synchronizing on the list itself.
    public final java.util.ArrayList pendingSharedPaths = new java.util.ArrayList();
    /**
     * Set by onNewIntent for a quick-receive intent and cleared by every consumeQuickReceive call,
     * so such an intent is still reported even if Dart was not listening when it arrived.
     */
    public boolean quickReceivePending = false;
    /**
     * These names must match the channel names used on the Dart side exactly; the handlers
     * registered below only see calls on these six names.
     */
    public final String shareChannelName = "com.dordelia.share/android_share";
    public final String storageChannelName = "com.dordelia.share/android_storage";
    public final String integrityChannelName = "com.dordelia.share/integrity";
    public final String updateChannelName = "com.dordelia.share/update";
    public final String privacyChannelName = "com.dordelia.share/privacy";
    public final String quickActionsChannelName = "com.dordelia.share/quick_actions";

    // Engine set-up: the six channels with their handlers, then the copy thread for the launch intent.
    @Override
    public final void configureFlutterEngine() {
        shareChannel = new PlatformMethodChannel(this, shareChannelName);
        // The lambda passes the activity explicitly because every handler is static.
        shareChannel.setMethodCallHandler((call, result) -> handleShareCall(this, call, result));
        new PlatformMethodChannel(this, storageChannelName).setMethodCallHandler((call, result) -> handleStorageCall(this, call, result));
        new PlatformMethodChannel(this, integrityChannelName).setMethodCallHandler((call, result) -> handleIntegrityCall(this, call, result));
        // handleUpdateCall declares NameNotFoundException from its lookup of the installed
        // package; this wrapper turns it into a "package_info_unavailable" channel error instead
        // of letting it escape the handler.
        new PlatformMethodChannel(this, updateChannelName).setMethodCallHandler((call, result) -> {
            try {
                handleUpdateCall(this, call, result);
            } catch (PackageManager.NameNotFoundException e) {
                result.error("package_info_unavailable", e.getMessage(), null);
            }
        });
        new PlatformMethodChannel(this, privacyChannelName).setMethodCallHandler((call, result) -> handlePrivacyCall(this, call, result));
        quickActionsChannel = new PlatformMethodChannel(this, quickActionsChannelName);
        quickActionsChannel.setMethodCallHandler((call, result) -> handleQuickActionsCall(this, call, result));

        // Running on a new thread keeps this work off the main thread while the engine starts;
        // onNewIntent starts the same kind of runnable for each later intent.
        new Thread(new DispatchingRunnable(5, this, getIntent())).start();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters: consumeQuickReceive reads getIntent(), so without
        // this it would keep seeing the intent the activity was first started with.
        setIntent(intent);

        // The flag is set before Dart is notified, so if the quickReceive call is missed or the
        // channel is not built yet, a later consumeQuickReceive still reports true.
        if (CoreFunctions.areEqual(intent.getAction(), "com.dordelia.share.action.QUICK_RECEIVE")) {
            quickReceivePending = true;
            if (quickActionsChannel != null) {
                quickActionsChannel.invokeMethod("quickReceive", null, null);
            }
        }

        // Each new intent gets its own thread, so several can run at once when intents arrive in
        // quick succession.
        new Thread(new DispatchingRunnable(5, this, intent)).start();
    }

    // Copies every stream of a SEND / SEND_MULTIPLE intent into the cache inbox and queues the copied paths.
    public final java.util.List collectSharedFiles(Intent intent) {
        // Null, non-send actions and intents without a usable stream all yield the shared empty
        // list, and nothing is queued in those cases.
        if (intent == null) return EmptyImmutableList.INSTANCE;
        if (!CoreFunctions.areEqual(intent.getAction(), "android.intent.action.SEND")
                && !CoreFunctions.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            return EmptyImmutableList.INSTANCE;
        }

        java.util.List uris = EmptyImmutableList.INSTANCE;
        List streams;
        if (CoreFunctions.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            // API 33 added the typed getter; older releases only offer the untyped form.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM", Uri.class);
            } else {
                streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            }
            if (streams != null) {
                uris = CollectionExtensions.toList(streams);
            }
        } else {
            Uri singleUri;
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                singleUri = intent.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
            } else {
                singleUri = intent.getParcelableExtra("android.intent.extra.STREAM");
            }
            // A SEND intent carries at most one stream; it is wrapped in a one-element list so
            // both actions share the copy loop below.
            if (singleUri != null) {
                uris = CoreFunctions.listOfSingle(singleUri);
            }
        }

        if (uris.isEmpty()) return EmptyImmutableList.INSTANCE;

        java.util.ArrayList paths = new java.util.ArrayList();
        for (Object uriObj : uris) {
            Uri uri = (Uri) uriObj;
            if (uri == null || isAppPrivateFileUri(uri)) {
                continue;
            }
            String path = null;
            try {
                // Each URI is handled inside its own try, so a provider, permission or I/O failure
                // drops only that item and the loop moves on.
                java.io.File cacheDir = new java.io.File(getCacheDir(), "shared_inbox");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                String originalName = getDisplayName(uri);
                // Blank or unreadable display names fall back to "shared_file" before sanitizing.
                if (StringExtensions.isBlank(originalName)) originalName = "shared_file";
                String safeName = sanitizeFileName(originalName);

                // Every copy gets its own random subdirectory, so two shares named "photo.jpg"
                // land in shared_inbox/<uuid1>/photo.jpg and shared_inbox/<uuid2>/photo.jpg
                // instead of overwriting each other.
                String uuid = java.util.UUID.randomUUID().toString();
                java.io.File inboxDir = new java.io.File(cacheDir, uuid);
                if (!inboxDir.exists()) {
                    inboxDir.mkdirs();
                }
                java.io.File destFile = new java.io.File(inboxDir, safeName);

                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(uri);
                    // openInputStream can return null; then no file is written and path stays
                    // null, so the item is dropped.
                    if (is != null) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(destFile);
                            StreamExtensions.copyTo(is, fos);
                        } finally {
                            // path is assigned only after the copy returns without throwing, so an
                            // interrupted copy is never reported as a shared file.
                            CloseableHelpers.closeFinally(fos, null);
                        }
                        path = destFile.getAbsolutePath();
                    }
                } finally {
                    CloseableHelpers.closeFinally(is, null);
                }
            } catch (Exception ignored) {
                path = null;
            }

            if (path != null) {
                paths.add(path);
            }
        }

        // Nothing is queued unless at least one copy succeeded; the queued and returned paths have
        // the same contents, in URI order.
        if (paths.isEmpty()) return EmptyImmutableList.INSTANCE;

        // Copies run outside the lock and only the append is synchronized, matching the
        // snapshot-and-clear in handleShareCall.
        synchronized (pendingSharedPaths) {
            pendingSharedPaths.addAll(paths);
        }
        return paths;
    }

    // True for a file:// URI that resolves into this app's own data directories.
    private boolean isAppPrivateFileUri(Uri uri) {
        // Only file URIs are checked here; content URIs return false and are copied, with access
        // decided by their provider.
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase("file")) return false;
        String fPath = uri.getPath();
        // A file URI with no path, or one whose canonical path cannot be resolved, counts as
        // private, so it is skipped rather than copied.
        if (fPath == null) return true;
        try {
            // Canonical paths resolve ".." and symbolic links, so a path that climbs back into the
            // data directory through ".." still matches a root below.
            String target = new java.io.File(fPath).getCanonicalPath();
            // Three roots are compared; if some of them are the same directory, the repeated check
            // is harmless.
            String[] roots = { getApplicationInfo().dataDir, getFilesDir().getParent(), getCacheDir().getParent() };
            for (String root : roots) {
                if (root == null) continue;
                String base = new java.io.File(root).getCanonicalPath();
                // Appending the separator stops a sibling such as "/data/app12" from matching the
                // root "/data/app1"; the root itself matches through the equals test.
                if (target.equals(base) || target.startsWith(base + java.io.File.separator)) {
                    return true;
                }
            }
        } catch (java.io.IOException e) {
            return true;
        }
        return false;
    }

    // Opens the shared download folder in the documents UI, falling back to the Downloads collection.
    public static boolean openSharedFolder(MainActivity activity, String path, String folder, int mask) {
        // Bit 1 of mask drops path and bit 2 drops folder; with DEFAULT_FLAGS (0) both arguments
        // are used.
        String filePath = (mask & 1) != 0 ? null : path;
        String rel = (mask & 2) != 0 ? null : folder;

        String folderName = null;
        // An explicit non-blank folder wins; path is only consulted when folder is null or blank.
        if (rel != null) {
            String trimmed = StringExtensions.isBlank(rel) ? null : rel;
            if (trimmed != null) {
                folderName = trimmed;
            }
        }

        // The subfolder is the first directory part of path: if normalizePath leaves
        // "Photos/trip/a.jpg" unchanged, pathDir is "Photos/trip" and rDir is "Photos"; a bare
        // "a.jpg" gives an empty pathDir, so no subfolder is added.
        if (folderName == null && filePath != null) {
            String normalizedPath = PathStrings.normalizePath(filePath);
            int slashIdx = StringExtensions.lastIndexOfChar(normalizedPath, '/');
            String pathDir = slashIdx == -1 ? "" : normalizedPath.substring(0, slashIdx);
            int firstSlash = pathDir.indexOf('/');
            String rDir = firstSlash != -1 ? pathDir.substring(0, firstSlash) : pathDir;
            if (!StringExtensions.isBlank(rDir)) {
                folderName = rDir;
            }
        }

        // The document ID addresses Download/Dordelia Share on primary shared storage, for example
        // "primary:Download/Dordelia Share/Photos"; sanitizing turns any slash in the folder name
        // into "_", so it stays a single level.
        StringBuilder sb = new StringBuilder();
        sb.append("primary:Download/Dordelia Share");
        if (folderName != null) {
            sb.append("/");
            sb.append(sanitizeFileName(folderName));
        }
        String docId = sb.toString();

        // The whole ID, including ':' and '/', is percent-encoded so it forms one path segment of
        // the external storage documents URI.
        String encodedDocId = android.net.Uri.encode(docId);
        android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/" + encodedDocId);

        // The directory MIME type asks a documents UI to show the folder; if no activity handles
        // it, startActivity throws and the Downloads collection is tried next.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "vnd.android.document/directory");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }

        try {
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI);
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(fallbackIntent);
            return true;
        } catch (Exception ignored) {
        }

        // false only when both launches throw; true means an activity was started, not that the
        // folder exists.
        return false;
    }

    // Share channel: hands the queued copied paths to the Dart side and empties the queue.
    public static void handleShareCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        // Only consumeSharedFiles is answered; any other method name gets notImplemented.
        if (!CoreFunctions.areEqual(call.method, "consumeSharedFiles")) {
            result.notImplemented();
            return;
        }
        java.util.ArrayList paths;
        // Copying and clearing under the same lock as the append in collectSharedFiles means each
        // path is handed over once, even while another thread is adding more.
        synchronized (activity.pendingSharedPaths) {
            paths = new java.util.ArrayList(activity.pendingSharedPaths);
            activity.pendingSharedPaths.clear();
        }
        // An empty list, not null, is sent when nothing is pending.
        result.success(paths);
    }

    // Storage channel: saves a file to the public Downloads folder, or opens the shared folder.
    public static void handleStorageCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        String method = call.method;
        // Non-map arguments are treated as an empty map, so every key then reads as null.
        java.util.Map args = call.arguments instanceof java.util.Map ? (java.util.Map) call.arguments : java.util.Collections.emptyMap();

        if (CoreFunctions.areEqual(method, "saveToDownloads")) {
            // saveToDownloads answers null when the file is missing or the save fails, otherwise a
            // map describing the saved item.
            result.success(activity.saveToDownloads((String) args.get("itemId"), new File((String) args.get("path")), (String) args.get("relativePath")));
        } else if (CoreFunctions.areEqual(method, "openSharedFolder")) {
            // DEFAULT_FLAGS keeps both path and folder; the reply is true when some activity was
            // launched.
            result.success(openSharedFolder(activity, (String) args.get("path"), (String) args.get("folder"), DEFAULT_FLAGS));
        } else {
            result.notImplemented();
        }
    }

    // Privacy channel: opens an https link in a browser.
    public static void handlePrivacyCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        if (!CoreFunctions.areEqual(call.method, "openInBrowser")) {
            result.notImplemented();
            return;
        }
        java.util.Map args = call.arguments instanceof java.util.Map ? (java.util.Map) call.arguments : java.util.Collections.emptyMap();
        // openInBrowser rejects anything that is not an https URL by returning false.
        result.success(activity.openInBrowser((String) args.get("url")));
    }

    // Integrity channel: reports the SHA-256 of the app's signing certificate, or null.
    public static void handleIntegrityCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        String method = call.method;

        if (CoreFunctions.areEqual(method, "getSigningCertificateSha256")) {
            // null is reported for any failure, such as missing signing info or an unavailable
            // digest, instead of a channel error.
            String certSha256 = null;
            try {
                android.content.pm.PackageInfo packageInfo;
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
                } else {
                    packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                }

                android.content.pm.Signature[] signatures = null;
                // From API 28 signingInfo is read instead of the older signatures array; with
                // several signers the APK content signers are used, otherwise the certificate
                // history, and in both cases only the first entry is hashed.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    android.content.pm.SigningInfo signingInfo = packageInfo.signingInfo;
                    if (signingInfo != null) {
                        signatures = signingInfo.hasMultipleSigners()
                            ? signingInfo.getApkContentsSigners()
                            : signingInfo.getSigningCertificateHistory();
                    }
                } else {
                    signatures = packageInfo.signatures;
                }

                if (signatures != null && signatures.length != 0) {
                    android.content.pm.Signature signature = signatures[0];
                    if (signature != null) {
                        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                        byte[] certDigest = digest.digest(signature.toByteArray());
                        // Each of the 32 digest bytes is mapped by IndexedFunction and the pieces
                        // are joined with no separator.
                        certSha256 = ArrayExtensions.joinToString(certDigest, "", new IndexedFunction(4));
                    }
                }
            } catch (Exception ignored) {
                certSha256 = null;
            }
            result.success(certSha256);
            return;
        }
        result.notImplemented();
    }

    // Update channel: verifies a downloaded APK (package, version, certificate) before launching the installer.
    public static void handleUpdateCall(MainActivity activity, ChannelCall call, ChannelResult result) throws android.content.pm.PackageManager.NameNotFoundException {
        String method = call.method;

        if (CoreFunctions.areEqual(method, "canInstallPackages")) {
            // Reports whether this app may currently request package installs; installVerifiedApk
            // checks the same permission again before launching.
            result.success(activity.getPackageManager().canRequestPackageInstalls());
            return;
        }

        if (!CoreFunctions.areEqual(method, "installVerifiedApk")) {
            result.notImplemented();
            return;
        }

        // Arguments are type-checked one by one and a wrong type reads as absent; an absent or
        // blank path, an absent or blank certificate digest, or a missing or non-positive build
        // number all end with "invalid_arguments".
        Object argument = call.arguments;
        java.util.Map args = argument instanceof java.util.Map ? (java.util.Map) argument : null;

        Object pathObj = args != null ? args.get("path") : null;
        String targetPath = pathObj instanceof String ? (String) pathObj : null;

        Object certObj = args != null ? args.get("expectedCertificateSha256") : null;
        String expectedCertSha256 = certObj instanceof String ? (String) certObj : null;

        Long expectedBuild = null;
        Object buildObj = args != null ? args.get("expectedBuild") : null;
        // Any Number is accepted because the Flutter codec sends small Dart ints as Integer and
        // larger ones as Long; both are widened to long.
        Number buildNum = buildObj instanceof Number ? (Number) buildObj : null;
        if (buildNum != null) {
            expectedBuild = buildNum.longValue();
        }

        // The checks below run in a fixed order and stop at the first failure, so the caller
        // always receives exactly one status string.
        String status = "invalid_arguments";
        if (targetPath != null && !StringExtensions.isBlank(targetPath)
            && expectedCertSha256 != null && !StringExtensions.isBlank(expectedCertSha256)
            && expectedBuild != null && expectedBuild > 0L) {

            java.io.File apkFile = new java.io.File(targetPath);
            // A missing path and a non-.apk extension both report "package_missing".
            if (!apkFile.exists() || !apkFile.isFile()) {
                status = "package_missing";
                result.success(status);
                return;
            }

            String ext = FileExtensions.extension(apkFile).toLowerCase(java.util.Locale.ROOT);
            if (!ext.equals("apk")) {
                status = "package_missing";
                result.success(status);
                return;
            }

            // Flags 0 is enough for the package name and version code; the signatures come from a
            // second parse further down.
            PackageInfo archiveInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), DEFAULT_FLAGS);
            if (archiveInfo == null) {
                status = "package_invalid";
                result.success(status);
                return;
            }

            // Only an APK for this same package is accepted.
            if (!CoreFunctions.areEqual(archiveInfo.packageName, activity.getPackageName())) {
                status = "package_name_mismatch";
                result.success(status);
                return;
            }

            // getLongVersionCode includes the major version bits; below API 28 only the int
            // versionCode exists.
            long archiveVersionCode = android.os.Build.VERSION.SDK_INT >= 28
                ? archiveInfo.getLongVersionCode()
                : archiveInfo.versionCode;

            // The archive must match the build Dart expected exactly: with expectedBuild 42, an
            // APK of version 41 or 43 gives "version_code_mismatch".
            if (archiveVersionCode != expectedBuild) {
                status = "version_code_mismatch";
                result.success(status);
                return;
            }

            android.content.pm.PackageInfo installedInfo;
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                installedInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(DEFAULT_FLAGS));
            } else {
                installedInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), DEFAULT_FLAGS);
            }
            long installedCode = android.os.Build.VERSION.SDK_INT >= 28
                ? installedInfo.getLongVersionCode()
                : installedInfo.versionCode;

            // It must also be strictly newer than the installed build: installed 42 and archive 42
            // gives "downgrade_rejected", so the same build cannot be reinstalled this way.
            if (archiveVersionCode <= installedCode) {
                status = "downgrade_rejected";
                result.success(status);
                return;
            }

            // Any failure while reading or hashing the APK's certificate leaves null, which
            // reports "certificate_unavailable" instead of throwing.
            String actualCertSha256 = null;
            try {
                android.content.pm.PackageInfo archiveSigningInfo;
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    archiveSigningInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
                } else {
                    archiveSigningInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                }

                if (archiveSigningInfo != null) {
                    android.content.pm.Signature[] signatures = null;
                    if (android.os.Build.VERSION.SDK_INT >= 28) {
                        android.content.pm.SigningInfo signingInfo = archiveSigningInfo.signingInfo;
                        if (signingInfo != null) {
                            signatures = signingInfo.hasMultipleSigners()
                                ? signingInfo.getApkContentsSigners()
                                : signingInfo.getSigningCertificateHistory();
                        }
                    } else {
                        signatures = archiveSigningInfo.signatures;
                    }

                    if (signatures != null && signatures.length != 0) {
                        android.content.pm.Signature sig = signatures[0];
                        if (sig != null) {
                            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                            byte[] certDigest = digest.digest(sig.toByteArray());
                            actualCertSha256 = ArrayExtensions.joinToString(certDigest, "", new IndexedFunction(1));
                        }
                    }
                }
            } catch (Exception ignored) {
                actualCertSha256 = null;
            }

            if (actualCertSha256 == null) {
                status = "certificate_unavailable";
                result.success(status);
                return;
            }
            // The comparison ignores case, so the expected digest may arrive in upper or lower
            // case.
            if (!actualCertSha256.equalsIgnoreCase(expectedCertSha256)) {
                status = "certificate_mismatch";
                result.success(status);
                return;
            }

            // Without the install permission, the system settings page for this app is opened on a
            // best-effort basis and "permission_required" is returned; the caller has to call
            // installVerifiedApk again once the user grants it.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                try {
                    Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", android.net.Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(settingsIntent);
                } catch (Exception ignored) {
                }
                status = "permission_required";
                result.success(status);
                return;
            }

            // Preset so that any exception from the FileProvider lookup or from startActivity
            // reports "installer_launch_failed".
            status = "installer_launch_failed";
            try {
                // The authority must match a FileProvider declared for this app, and apkFile must
                // lie under one of its configured paths, otherwise getUriForFile throws;
                // "launched" means the installer activity started, not that installation finished.
                String authority = activity.getPackageName() + ".dordelia_update_provider";
                android.net.Uri apkUri = androidx.core.content.FileProvider.getUriForFile(activity, authority, apkFile);

                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(installIntent);
                status = "launched";
            } catch (Exception ignored) {
            }
        }

        // Reached only with "invalid_arguments", "installer_launch_failed" or "launched"; every
        // other status has already replied and returned.
        result.success(status);
    }

    // Quick actions channel: quick-receive launch flag and the request to add the receive tile.
    public static void handleQuickActionsCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        String method = call.method;

        if (CoreFunctions.areEqual(method, "requestAddReceiveTile")) {
            // Below API 33 there is no StatusBarManager tile request, so -1 is sent at once.
            if (android.os.Build.VERSION.SDK_INT < 33) {
                result.success(-1);
                return;
            }
            try {
                StatusBarManager statusBarManager = activity.getSystemService(StatusBarManager.class);
                ComponentName component = new ComponentName(activity, DordeliaQuickSettingsTileService.class);
                android.graphics.drawable.Icon icon = android.graphics.drawable.Icon.createWithResource(activity, R.drawable.dordelia_qs_tile);
                // On this path the reply comes later through TileRequestCallback, which holds
                // result; the main executor runs that callback on the main thread.
                statusBarManager.requestAddTileService(component, "Dordelia Share", icon, activity.getMainExecutor(), new TileRequestCallback(result));
            } catch (Exception ignored) {
                // Any exception while setting up the request answers 3 at once.
                result.success(3);
            }
            return;
        }

        if (!CoreFunctions.areEqual(method, "consumeQuickReceive")) {
            result.notImplemented();
            return;
        }

        // True if a quick-receive intent arrived through onNewIntent since the last call, or if
        // the current intent has that action; the flag is cleared either way, but the intent is
        // not changed, so a current quick-receive intent keeps reporting true on later calls.
        boolean isQuickReceive = activity.quickReceivePending;
        if (!isQuickReceive) {
            Intent intent = activity.getIntent();
            String action = intent != null ? intent.getAction() : null;
            if (CoreFunctions.areEqual(action, "com.dordelia.share.action.QUICK_RECEIVE")) {
                isQuickReceive = true;
            }
        }
        activity.quickReceivePending = false;
        result.success(isQuickReceive);
    }

    // Copies a file into the public Downloads/Dordelia Share folder (MediaStore on API 29+, direct file access below).
    public final Map saveToDownloads(String itemId, File internalFile, String targetName) {
        // Returns null unless internalFile is an existing regular file; targetName supplies only
        // the subfolder and is echoed back as relativePath, while the saved name comes from
        // internalFile.
        if (!internalFile.exists() || !internalFile.isFile()) return null;

        if (android.os.Build.VERSION.SDK_INT >= 29) {
            String subPath = null;
            // The directory of targetName becomes the subfolder: if normalizePath leaves
            // "Photos/trip/a.jpg" unchanged its parent is "Photos/trip", blank segments from
            // doubled slashes are dropped, and the rest, each through the IndexedFunction
            // transform, are joined with "/".
            String parent = new java.io.File(PathStrings.normalizePath(targetName)).getParent();
            if (parent != null) {
                String sp = StringExtensions.trimChar(parent, '/');
                if (sp != null && !StringExtensions.isBlank(sp)) subPath = sp;
            }

            String joinedSubPath = "";
            if (subPath != null) {
                java.util.ArrayList segments = new java.util.ArrayList();
                for (Object segment : StringExtensions.splitOn(subPath, new char[]{'/'})) {
                    if (!StringExtensions.isBlank((String) segment)) {
                        segments.add(segment);
                    }
                }
                joinedSubPath = "/" + CollectionExtensions.joinToString(segments, "/", null, null, new IndexedFunction(this, 3));
            }
            // A targetName without a directory part gives "Download/Dordelia Share/"; the trailing
            // slash marks RELATIVE_PATH as a folder.
            String relativePath = android.os.Environment.DIRECTORY_DOWNLOADS + "/Dordelia Share" + joinedSubPath + "/";

            String extension = FileExtensions.extension(internalFile).toLowerCase(java.util.Locale.ROOT);
            String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Unknown or missing extensions fall back to the generic binary MIME type.
            if (mimeType == null) mimeType = "application/octet-stream";

            String name = internalFile.getName();
            String safeDisplayName = sanitizeFileName(name);

            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeDisplayName);
            values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING 1 keeps the new item hidden from other apps while bytes are written; it
            // is set back to 0 only after a complete copy.
            values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);

            // MediaStore may change the display name if that folder already holds the same name;
            // the returned map still carries safeDisplayName.
            android.net.Uri uri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                    if (os == null) {
                        return null;
                    }
                    try {
                        java.io.FileInputStream fis = new java.io.FileInputStream(internalFile);
                        try {
                            StreamExtensions.copyTo(fis, os);
                        } finally {
                            CloseableHelpers.closeFinally(fis, null);
                        }
                    } finally {
                        CloseableHelpers.closeFinally(os, null);
                    }

                    // Both streams are closed before IS_PENDING is cleared, so the published item
                    // is complete.
                    values.clear();
                    values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(uri, values, null, null);

                    return MapFactory.mapOf(
                        new KeyValuePair("itemId", itemId),
                        new KeyValuePair("uri", uri.toString()),
                        new KeyValuePair("displayName", safeDisplayName),
                        new KeyValuePair("relativePath", targetName),
                        new KeyValuePair("mimeType", mimeType)
                    );
                } catch (Exception ignored) {
                    // Remove the partial MediaStore row.
                }
                // Reached only after an exception during the copy or update; deleting the row
                // leaves no pending entry behind.
                getContentResolver().delete(uri, null, null);
            }
            return null;
        }

        // Fallback for API 28 and below
        if (android.os.Build.VERSION.SDK_INT < 29 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            String subPath = null;
            String parent = new java.io.File(PathStrings.normalizePath(targetName)).getParent();
            if (parent != null) {
                String sp = StringExtensions.trimChar(parent, '/');
                if (sp != null && !StringExtensions.isBlank(sp)) {
                    java.util.ArrayList segments = new java.util.ArrayList();
                    for (Object segment : StringExtensions.splitOn(sp, new char[]{'/'})) {
                        if (!StringExtensions.isBlank((String) segment)) {
                            segments.add(segment);
                        }
                    }
                    // Here the cleaned segments are joined with the platform separator into a
                    // nested directory below Download/Dordelia Share.
                    subPath = CollectionExtensions.joinToString(segments, java.io.File.separator, null, null, new IndexedFunction(this, 2));
                }
            }

            java.io.File targetDir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Dordelia Share");
            if (subPath != null) {
                targetDir = new java.io.File(targetDir, subPath);
            }

            // If the directory cannot be created, nothing is written and null is returned.
            if (targetDir.exists() || targetDir.mkdirs()) {
                String name = internalFile.getName();
                String safeDisplayName = sanitizeFileName(name);

                String ext = FileExtensions.extension(internalFile).toLowerCase(java.util.Locale.ROOT);
                // The base name is the raw file name minus its last extension: "a.txt" gives "a",
                // and ".hidden" gives "", which becomes "file".
                String baseName = internalFile.getName();
                int dotIdx = baseName.lastIndexOf(".", baseName.length() - 1);
                if (dotIdx != -1) baseName = baseName.substring(0, dotIdx);
                if (StringExtensions.isBlank(baseName)) baseName = "file";

                java.io.File destFile = new java.io.File(targetDir, safeDisplayName);
                String currentName = safeDisplayName;
                int counter = 1;
                // Taken names get a counter: "a.txt", then "a (1).txt", "a (2).txt" and so on;
                // after 9999 numbered tries the loop stops, and if that name is also taken nothing
                // is written.
                while (destFile.exists() && counter < 10000) {
                    currentName = StringExtensions.isBlank(ext) ? sanitizeFileName(baseName) + " (" + counter + ")" : sanitizeFileName(baseName) + " (" + counter + ")." + ext;
                    destFile = new java.io.File(targetDir, currentName);
                    counter++;
                }

                // The copy happens only once a free name was found.
                if (!destFile.exists()) {
                    try {
                        java.io.FileInputStream fis = new java.io.FileInputStream(internalFile);
                        try {
                            java.io.FileOutputStream fos = new java.io.FileOutputStream(destFile);
                            try {
                                StreamExtensions.copyTo(fis, fos);
                            } finally {
                                CloseableHelpers.closeFinally(fos, null);
                            }

                            String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtensions.extension(destFile).toLowerCase(java.util.Locale.ROOT));
                            if (mimeType == null) mimeType = "application/octet-stream";

                            // Return a content:// URI through the FileProvider.
                            String authority = getPackageName() + ".dordelia_update_provider";
                            // The returned URI uses the same FileProvider authority as the update
                            // installer, so that provider must cover this Downloads path;
                            // otherwise getUriForFile throws, the catch below deletes the copy and
                            // null is returned.
                            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(this, authority, destFile);

                            return MapFactory.mapOf(
                                new KeyValuePair("itemId", itemId),
                                new KeyValuePair("uri", uri.toString()),
                                new KeyValuePair("displayName", destFile.getName()),
                                new KeyValuePair("relativePath", targetName),
                                new KeyValuePair("mimeType", mimeType)
                            );
                        } finally {
                            CloseableHelpers.closeFinally(fis, null);
                        }
                    } catch (Exception ignored) {
                        try {
                            // The partial or unreachable copy is removed; a failing delete is
                            // ignored.
                            destFile.delete();
                        } catch (Exception ignored2) {
                        }
                    }
                }
            }
        }

        // Null covers every failure: missing source, missing permission, directory failure, no
        // free name or a copy error.
        return null;
    }

    // Opens an https link in a browser; returns whether an activity took it.
    public final boolean openInBrowser(String url) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception ignored) {
            return false;
        }
        // Only https links are opened; http, other schemes and strings without a scheme return
        // false.
        if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("https")) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // CATEGORY_BROWSABLE limits resolution to activities that accept links opened from a
        // browser; false means no activity took the intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // Display name of a file:// or content:// URI; empty when it cannot be read.
    public final String getDisplayName(Uri uri) {
        // For file URIs the last path segment is the name, and a missing path gives "".
        if (CoreFunctions.areEqual(uri.getScheme(), "file")) {
            String fPath = uri.getPath();
            java.io.File file = new java.io.File(fPath != null ? fPath : "");
            return file.getName();
        }

        try {
            // Content URIs are asked for the "_display_name" column; no cursor, no row, a missing
            // column or a null value all give "", and collectSharedFiles then uses "shared_file".
            Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("_display_name");
                        if (index >= 0) {
                            String name = cursor.getString(index);
                            return name != null ? name : "";
                        }
                    }
                    return "";
                } finally {
                    CloseableHelpers.closeFinally(cursor, null);
                }
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    // Normalizes and cleans a file name; blank results become "file".
    public static String sanitizeFileName(String name) {
        // NFC composes characters so that visually equal names are stored the same way; then
        // control characters are removed and each of \ / : * ? " < > | becomes "_".
        String clean = Normalizer.normalize(name, Normalizer.Form.NFC);
        clean = Pattern.compile("\\p{Cc}").matcher(clean).replaceAll("");
        clean = Pattern.compile("[\\\\/:*?\"<>|]").matcher(clean).replaceAll("_");

        int startIdx = 0;
        int endIdx = clean.length() - 1;
        boolean startFound = false;
        // Two-phase scan: startIdx first moves right past leading whitespace, then endIdx moves
        // left past trailing whitespace; both Java whitespace and Unicode space characters such as
        // no-break space count, and an all-space string leaves startIdx past endIdx, so the result
        // is empty.
        while (startIdx <= endIdx) {
            char c = clean.charAt(!startFound ? startIdx : endIdx);
            boolean isSpace = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (!startFound) {
                if (!isSpace) startFound = true;
                else startIdx++;
            } else {
                if (!isSpace) break;
                endIdx--;
            }
        }

        clean = clean.subSequence(startIdx, endIdx + 1).toString();
        clean = StringExtensions.trimChars(clean, '.', ' ');

        // Blank results become "file", so callers always get a usable name; others pass through
        // takeChars with 180, and, for example, " a:b?.txt " comes out of the steps above as
        // "a_b_.txt".
        return StringExtensions.isBlank(clean) ? "file" : StringExtensions.takeChars(clean, 180);
    }
}
