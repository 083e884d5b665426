/*
 * Tests NativeLibLoader.loadLibrary against a temporary nativeLibraryDir and dataDir. When the
 * library is not loadable in place, the loader extracts it from the base APK, or else from a split
 * APK, into dataDir, and deletes older extracted copies. It throws UnsatisfiedLinkError for a name
 * holding the token or when no source has the entry.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File and entry names are the loader's own pieces, as they stand. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {

    /**
     * The format patterns are used as they stand. Zips store the library under APK_ENTRY, and a
     * successful load must leave EXTRACTED under dataDir.
     */
    private static final String LIBRARY_FILE = "bGliJXMuc28=";
    private static final String APK_ENTRY = "bGliLyVzL2xpYiVzLnNv";
    private static final String EXTRACTED = "Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ApplicationInfo info;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        info = app.getApplicationInfo();
        info.nativeLibraryDir = folder.newFolder("lib").getPath();
        info.dataDir = folder.newFolder("data").getPath();
    }

    @Test
    public void extractsFromTheApkThenFromASplitAndDeletesOlderCopies() throws IOException {
        info.sourceDir = zip(folder.newFile("base.apk"), APK_ENTRY).getPath();
        // This file is built from the same pieces with a different trailing piece, and it must be
        // gone after loading, which shows older copies are deleted.
        File old = new File(info.dataDir, "bGli" + "engine" + "Xw==" + "oldLnNv");
        assertTrue(old.createNewFile());
        NativeLibLoader.loadLibrary(app, "engine");
        File extracted = new File(info.dataDir, EXTRACTED);
        assertTrue(extracted.exists());
        assertFalse(old.exists());

        assertTrue(extracted.delete());
        // Deleting the extraction and pointing sourceDir at an APK without the entry forces the
        // loader to find it in splitSourceDirs.
        info.sourceDir = zip(folder.newFile("other.apk"), "classes.dex").getPath();
        info.splitSourceDirs = new String[]{zip(folder.newFile("split.apk"), APK_ENTRY).getPath()};
        NativeLibLoader.loadLibrary(app, "engine");
        assertTrue(extracted.exists());
    }

    @Test
    public void aZipInNativeLibraryDirGoesThroughLoadFromFile() throws IOException {
        // The file in nativeLibraryDir is itself a zip, so the loader's path through that file
        // still ends with an extraction under dataDir.
        zip(new File(info.nativeLibraryDir, LIBRARY_FILE), APK_ENTRY);
        NativeLibLoader.loadLibrary(app, "engine");
        assertTrue(new File(info.dataDir, EXTRACTED).exists());
    }

    @Test(expected = UnsatisfiedLinkError.class)
    public void rejectsANameHoldingTheToken() {
        // The name contains the token as it stands, so it is refused and no library is found.
        NativeLibLoader.loadLibrary(app, "aLw==b");
    }

    @Test(expected = UnsatisfiedLinkError.class)
    public void aLibraryFoundNowhereThrowsALinkError() throws IOException {
        // base.apk holds only classes.dex, so no source yields the library and the call must
        // throw.
        info.sourceDir = zip(folder.newFile("base.apk"), "classes.dex").getPath();
        NativeLibLoader.loadLibrary(app, "engine");
    }

    /** Writes a zip holding the engine's stand-in that the build made, under the given entry. */
    private static File zip(File file, String entry) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            // Every entry's bytes come from the library built under target/native. If that file is
            // absent, readAllBytes throws NoSuchFileException.
            out.write(Files.readAllBytes(new File("target/native", LIBRARY_FILE).toPath()));
        }
        return file;
    }
}
