package com.dordelia.dordelia_share;

import static com.dordelia.dordelia_share.Launch.call;
import static com.dordelia.dordelia_share.Launch.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import unnamed.ChannelResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.ShadowSystemUi.class, Launch.ShadowApkDigest.class, Launch.ShadowSigners.class})
public class MainActivityTest {
    static final String SHARE = "com.dordelia.share/android_share";
    static final String STORAGE = "com.dordelia.share/android_storage";
    static final String UPDATE = "com.dordelia.share/update";
    static final String QUICK = "com.dordelia.share/quick_actions";
    static final String QUICK_RECEIVE = "com.dordelia.share.action.QUICK_RECEIVE";
    // SHA-256 of the certificate that signed src/test/resources/update.apk (version code 2 of this package).
    static final String CERT = "e2963fe87577a6d7b3d63ec537ccc6a8ee64937a95e62a778affccf5f462f301";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    File file(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void startRegistersTheSixChannelsAndEachAnswers() {
        MainActivity activity = launch();
        assertEquals(Arrays.asList(activity.shareChannelName, activity.storageChannelName, activity.integrityChannelName,
                activity.updateChannelName, activity.privacyChannelName, activity.quickActionsChannelName),
                new ArrayList<>(activity.channels.keySet()));
        assertEquals(activity.shareChannel, activity.channels.get(SHARE));
        assertEquals(activity.quickActionsChannel, activity.channels.get(QUICK));
        for (String channel : activity.channels.keySet()) {
            assertTrue(channel, call(activity, channel, "unknownMethod", null).notImplemented);
        }
    }

    @Test
    public void sharedFilesAreCopiedQueuedAndSentAtLaunchAndLater() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                Uri.fromFile(file("a.txt", "first")), Uri.fromFile(file("b.txt", "second")))));
        MainActivity activity = start(intent);
        Launch.awaitSent(activity.shareChannel, 1);

        assertEquals("sharedFiles", activity.shareChannel.sent.get(0).method);
        List<?> paths = (List<?>) activity.shareChannel.sent.get(0).arguments;
        assertEquals(2, paths.size());
        File inbox = new File(activity.getCacheDir(), "shared_inbox");
        File first = new File((String) paths.get(0));
        assertEquals("a.txt", first.getName());
        assertEquals(inbox, first.getParentFile().getParentFile());
        assertEquals("first", new String(Files.readAllBytes(first.toPath())));
        assertEquals("b.txt", new File((String) paths.get(1)).getName());
        assertEquals(paths, call(activity, SHARE, "consumeSharedFiles", null).value);
        assertEquals(new ArrayList<>(), call(activity, SHARE, "consumeSharedFiles", null).value);

        Intent later = new Intent(Intent.ACTION_SEND);
        later.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("c.txt", "third")));
        activity.onNewIntent(later);
        Launch.awaitSent(activity.shareChannel, 2);
        List<?> laterPaths = (List<?>) activity.shareChannel.sent.get(1).arguments;
        assertEquals("c.txt", new File((String) laterPaths.get(0)).getName());
        assertEquals(laterPaths, call(activity, SHARE, "consumeSharedFiles", null).value);
    }

    @Test
    public void collectSharedFilesSkipsOtherActionsAndPrivateFilesAndNamesNamelessStreams() throws Exception {
        MainActivity activity = launch();
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("a.txt", "a")));
        assertTrue(activity.collectSharedFiles(view).isEmpty());

        File own = new File(activity.getFilesDir(), "own.txt");
        Files.write(own.toPath(), "own".getBytes());
        Intent privateFile = new Intent(Intent.ACTION_SEND);
        privateFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
        assertTrue(activity.collectSharedFiles(privateFile).isEmpty());

        Uri nameless = Uri.parse("content://some.provider/item/7");
        shadowOf(activity.getContentResolver()).registerInputStream(nameless, new ByteArrayInputStream("data".getBytes()));
        Intent stream = new Intent(Intent.ACTION_SEND);
        stream.putExtra(Intent.EXTRA_STREAM, nameless);
        List<?> paths = activity.collectSharedFiles(stream);
        assertEquals("shared_file", new File((String) paths.get(0)).getName());
        assertEquals(paths, activity.pendingSharedPaths);
    }

    @Test
    public void sanitizeFileNameCleansNames() {
        assertEquals("ab.txt", MainActivity.sanitizeFileName("a\u0000b\u001f.txt"));
        assertEquals("a_b_c_d_e_f_g_h_i_j.pdf", MainActivity.sanitizeFileName("a/b\\c:d*e?f\"g<h>i|j.pdf"));
        assertEquals("report.pdf", MainActivity.sanitizeFileName("  .report.pdf. "));
        assertEquals("file", MainActivity.sanitizeFileName(" . \u0007"));
        assertEquals(180, MainActivity.sanitizeFileName("x".repeat(200)).length());
    }

    @Test
    public void quickReceiveTileOpensTheAppWhichReportsIt() {
        Robolectric.setupService(DordeliaQuickSettingsTileService.class).onClick();
        Intent opened = app().getNextStartedActivity();
        assertEquals(QUICK_RECEIVE, opened.getAction());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(true, call(start(opened), QUICK, "consumeQuickReceive", null).value);

        MainActivity plain = launch();
        assertEquals(false, call(plain, QUICK, "consumeQuickReceive", null).value);
        plain.onNewIntent(new Intent(QUICK_RECEIVE));
        assertEquals("quickReceive", plain.quickActionsChannel.sent.get(0).method);
        plain.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(true, call(plain, QUICK, "consumeQuickReceive", null).value);
        assertEquals(false, call(plain, QUICK, "consumeQuickReceive", null).value);
    }

    @Test
    public void requestAddReceiveTileAnswersTheSystemUiResult() {
        Launch.ShadowSystemUi.answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED;
        ChannelResult result = call(launch(), QUICK, "requestAddReceiveTile", null);
        assertEquals(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED, result.value);
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), DordeliaQuickSettingsTileService.class), Launch.ShadowSystemUi.component);
        assertEquals("Dordelia Share", Launch.ShadowSystemUi.label);
    }

    File updateApk(MainActivity activity) throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        try (InputStream in = getClass().getResourceAsStream("/update.apk")) {
            Files.copy(in, apk.toPath());
        }
        return apk;
    }

    @Test
    public void signingCertificateIsTheSha256OfThePackageCertificate() throws Exception {
        MainActivity activity = launch();
        PackageManager pm = activity.getPackageManager();
        PackageInfo signed = pm.getPackageArchiveInfo(updateApk(activity).getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        shadowOf(pm).installPackage(signed);
        assertEquals(CERT, call(activity, "com.dordelia.share/integrity", "getSigningCertificateSha256", null).value);
    }

    @Test
    public void verifiedUpdateLaunchesTheInstallerThroughTheFileProvider() throws Exception {
        MainActivity activity = launch();
        String apk = updateApk(activity).getPath();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call(activity, UPDATE, "canInstallPackages", null).value);
        assertEquals("launched", call(activity, UPDATE, "installVerifiedApk",
                args("path", apk, "expectedCertificateSha256", CERT, "expectedBuild", 2)).value);
        Intent installer = app().getNextStartedActivity();
        assertEquals(Uri.parse("content://com.dordelia.dordelia_share.dordelia_update_provider/cache/update.apk"), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void verifiedUpdateRejectsEachFault() throws Exception {
        MainActivity activity = launch();
        String apk = updateApk(activity).getPath();
        assertEquals("invalid_arguments", call(activity, UPDATE, "installVerifiedApk", args("path", apk)).value);
        assertEquals("package_missing", call(activity, UPDATE, "installVerifiedApk",
                args("path", apk + ".gone", "expectedCertificateSha256", CERT, "expectedBuild", 2)).value);
        assertEquals("version_code_mismatch", call(activity, UPDATE, "installVerifiedApk",
                args("path", apk, "expectedCertificateSha256", CERT, "expectedBuild", 3)).value);
        assertEquals("certificate_mismatch", call(activity, UPDATE, "installVerifiedApk",
                args("path", apk, "expectedCertificateSha256", "00" + CERT.substring(2), "expectedBuild", 2)).value);

        assertEquals(false, call(activity, UPDATE, "canInstallPackages", null).value);
        assertEquals("permission_required", call(activity, UPDATE, "installVerifiedApk",
                args("path", apk, "expectedCertificateSha256", CERT, "expectedBuild", 2)).value);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", app().getNextStartedActivity().getAction());

        PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        installed.setLongVersionCode(2);
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertEquals("downgrade_rejected", call(activity, UPDATE, "installVerifiedApk",
                args("path", apk, "expectedCertificateSha256", CERT, "expectedBuild", 2)).value);
    }

    @Test
    public void saveToDownloadsWritesAMediaStoreRow() throws Exception {
        MainActivity activity = launch();
        File source = file("a:b.txt", "saved bytes");
        Map<?, ?> saved = (Map<?, ?>) call(activity, STORAGE, "saveToDownloads",
                args("itemId", "7", "path", source.getPath(), "relativePath", "Photos/2024/a b.txt")).value;
        assertEquals("7", saved.get("itemId"));
        assertEquals("Photos/2024/a b.txt", saved.get("relativePath"));
        assertEquals("a_b.txt", saved.get("displayName"));
        assertEquals("Download/Dordelia Share/Photos/2024/", shadowOf(activity.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse((String) saved.get("uri")))) {
            assertArrayEquals("saved bytes".getBytes(), in.readAllBytes());
        }

        assertNull(call(activity, STORAGE, "saveToDownloads",
                args("itemId", "8", "path", source.getPath() + ".gone", "relativePath", "x.txt")).value);
    }

    @Test
    public void openSharedFolderOpensTheFolderInTheDocumentsUi() {
        MainActivity activity = launch();
        String root = "content://com.android.externalstorage.documents/document/";
        assertEquals(true, call(activity, STORAGE, "openSharedFolder", args("folder", "Photos")).value);
        assertEquals(Uri.parse(root + Uri.encode("primary:Download/Dordelia Share/Photos")), app().getNextStartedActivity().getData());
        call(activity, STORAGE, "openSharedFolder", args("path", "Music/2024/song.mp3"));
        assertEquals(Uri.parse(root + Uri.encode("primary:Download/Dordelia Share/Music")), app().getNextStartedActivity().getData());
    }

    @Test
    public void openInBrowserOpensHttpsOnly() {
        MainActivity activity = launch();
        assertEquals(true, call(activity, "com.dordelia.share/privacy", "openInBrowser", args("url", "https://example.org/a")).value);
        Intent opened = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(false, call(activity, "com.dordelia.share/privacy", "openInBrowser", args("url", "http://example.org/a")).value);
        assertNull(app().getNextStartedActivity());
    }
}
