/*
 * Loads a named native library for an Android app, trying heavier routes until one succeeds.
 * loadLibrary first looks for the library file in the app's native library directory or through
 * the class loader and loads it directly. When the file is missing, it walks candidate ABIs and
 * pulls the matching entry out of the base and split APKs. loadFromFile handles a file that may
 * itself be a zip archive, trying in-archive paths before extracting a copy through
 * extractFromApk. Extraction goes through extractZipEntry, which caches the entry under the app
 * data directory with a hash of the entry's metadata in its name and prunes other copies.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {
    /**
     * Source of the messages, path patterns and names used in this class. Each use passes
     * StringDecoder.decode an index computed as the length of a fixed string XORed with a
     * constant. For example, 0x4a is the log tag at every Log call here.
     */
    private static final String ENCODED_STRINGS = "SDE3ODk3MjY4MTI3MzQyODg2OTQ0MDI2MjQ5ODg4MDM4~bGli~JXMhL2xpYi9hcm02NC12OGEvbGliJXMuc28=~LnNv~RFhSaXNr~ZmFpbCB0byBleHRyYWN0IG00~YXJtZWFiaQ==~Y29udGV4dCBpcyBudWxs~bGliJXMuc28=~eDg2XzY0~ZmFpbCBsb2FkIA==~YXJtZWFiaS12N2E=~L3Byb2Mvc2VsZi9leGU=~Xw==~ZmFpbCB0byBsb2FkIHppcC1zbzog~bTI=~bTQ=~VVRGLTg=~dG1wX3Jpc2s=~IS8=~Lw==~JXNISEhIJTA4eCUwOHglMDh4~cg==~Z2V0IG1hY2hpbmUgYWJpIGVycm9yLCB0cnkgYXJt~JXMhL2xpYi8lcy9saWIlcy5zbw==~Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv~eDg2~bGliL2FybTY0LXY4YS9saWIlcy5zbw==~bGliTmFtZSBpcyBub3QgdmFsaWRhdGUg~c28gZmlsZSBtaXNzaW5nOiA=~bGliLyVzL2xpYiVzLnNv~YXJtNjQtdjhh~";

    /**
     * Never reports failure through a return value: the method either ends with a successful load
     * or throws a LinkageError. An error kept from a failed System.loadLibrary takes priority over
     * the generic not-found error. A null ctx and a libName containing a rejected decoded
     * substring both fail before any file is touched; libName itself must not be null.
     */
    public static void loadLibrary(Context ctx, String libName) throws LinkageError {
        if (ctx == null) {
            throw new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/a".length() ^ 0x9d).toString());
        }
        if (libName.contains(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/a".length() ^ 0x122).toString())) {
            throw new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/a".length() ^ 0x1ee).toString() + libName);
        }
        LinkageError loadError = null;
        ApplicationInfo ai = ctx.getApplicationInfo();
        // The file name comes from a decoded format whose only argument is libName, and it is
        // looked up first in the app's nativeLibraryDir.
        String name = String.format(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/a".length() ^ 0xb6).toString(), new Object[]{libName});
        File targetSoFile = new File(ai.nativeLibraryDir, name);
        // When that file is absent, the class loader's findLibrary may report another location.
        // Its answer is used only if it lacks a decoded marker substring, and any exception here
        // leaves the first candidate in place.
        if (!targetSoFile.exists()) {
            try {
                ClassLoader cl = NativeLibLoader.class.getClassLoader();
                if (cl instanceof BaseDexClassLoader) {
                    String absolutePath = ((BaseDexClassLoader) cl).findLibrary(libName);
                    if (absolutePath != null && !absolutePath.contains(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/a".length() ^ 0x139).toString())) {
                        targetSoFile = new File(absolutePath);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // A file that exists and does not start with the zip signature goes to System.loadLibrary.
        // If its header cannot be read, magic stays 0 and the file is treated as a plain library.
        boolean fileExists = targetSoFile.exists();
        if (fileExists) {
            int magic = 0;
            try (FileInputStream fileInputStream = new FileInputStream(targetSoFile)) {
                byte[] header = new byte[4];
                fileInputStream.read(header);
                magic = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } catch (Throwable ignored) {
            }
            // LOCSIG is the zip local file header signature: such a file cannot be loaded directly
            if (magic != ZipFile.LOCSIG) {
                try {
                    System.loadLibrary(libName);
                    return;
                } catch (LinkageError e) {
                    loadError = e;
                }
            }
        }
        // Reached when the direct load failed or the file is a zip archive; loadFromFile copes
        // with both cases. Its own errors are dropped, so the error kept above, if any, is the one
        // thrown.
        if (fileExists) {
            try {
                loadFromFile(ctx, libName, targetSoFile, null);
                return;
            } catch (LinkageError ignored) {
            }
        } else {
            // The ELF-detected ABI goes first, then the device's reported ABIs in their own order.
            // addAbiCandidate skips duplicates, so an ABI that is both detected and reported is
            // tried once.
            ArrayList<String> preferredAbis = new ArrayList<>();
            addAbiCandidate(preferredAbis, getCurrentAbi());
            for (String supportedAbi : getSupportedAbis()) {
                addAbiCandidate(preferredAbis, supportedAbi);
            }
            for (String abi : preferredAbis) {
                try {
                    // For each candidate ABI, the entry is extracted from the APKs and loaded. A
                    // missing entry or a failed load moves on to the next ABI, and I/O exceptions
                    // are logged without stopping the loop.
                    File extracted = extractFromApks(ctx, libName, abi);
                    if (extracted == null || !extracted.exists()) {
                        continue;
                    }
                    try {
                        loadFromFile(ctx, libName, extracted, abi);
                        return;
                    } catch (LinkageError ignored) {
                    }
                } catch (Exception e) {
                    Log.e(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x4a).toString(),
                            StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xa0).toString(), e);
                }
            }
        }
        // With no error kept, nothing was found or every attempt failed: a link error is raised.
        throw loadError != null ? loadError : new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/a".length() ^ 0xe4).toString() + libName);
    }

    /**
     * Collects the base APK and, on API 21 and later, any split APKs, then extracts the first
     * matching entry under the decoded per-ABI path for abi and libName. Because the base APK is
     * searched first, it wins when several archives hold the entry; the method returns null when
     * none do.
     */
    public static File extractFromApks(Context ctx, String libName, String abi) throws IOException {
        ApplicationInfo ai = ctx.getApplicationInfo();
        String dataDir = ai.dataDir;
        ArrayList<File> apkFiles = new ArrayList<>();
        apkFiles.add(new File(ai.sourceDir));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ai.splitSourceDirs != null) {
            for (String split : ai.splitSourceDirs) {
                apkFiles.add(new File(split));
            }
        }
        return extractZipEntry(apkFiles,
                String.format(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x224).toString(),
                        new Object[]{abi, libName}), new File(dataDir),
                StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x119).toString(), abi, libName);
    }

    /**
     * Loads soFile either as a plain shared object or, when its first four bytes are the zip
     * signature, as an archive that contains the library. A null or empty abi falls back to
     * getCurrentAbi. A short read or an unreadable header counts as magic 0, so such a file goes
     * to System.load as a plain library.
     */
    public static void loadFromFile(Context ctx, String libName, File soFile, String abi) throws LinkageError {
        if (!soFile.exists()) {
            throw new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/a".length() ^ 0x20f).toString() + libName);
        }
        String resolvedAbi = TextUtils.isEmpty(abi) ? getCurrentAbi() : abi;
        int magic;
        try (FileInputStream fileInputStream = new FileInputStream(soFile)) {
            byte[] header = new byte[4];
            if (fileInputStream.read(header) == 4) {
                magic = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else {
                magic = 0;
            }
        } catch (Throwable ignored) {
            magic = 0;
        }
        if (magic != ZipFile.LOCSIG) {
            System.load(soFile.getAbsolutePath());
            return;
        }
        // Since API 23 the linker can load an uncompressed library straight out of the archive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Tries an in-archive path built from the archive path, the resolved ABI and libName.
            // If that fails and the ABI is not the one decoded at 0x251, a second pattern that
            // omits the ABI is tried.
            String path = String.format(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/a".length() ^ 0x196).toString(),
                    new Object[]{soFile.getAbsolutePath(), resolvedAbi, libName});
            try {
                System.load(path);
                return;
            } catch (LinkageError e) {
                if (!StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x251).toString()
                        .equals(resolvedAbi)) {
                    String fallbackPath = String.format(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/a".length() ^ 0x24).toString(),
                            new Object[]{soFile.getAbsolutePath(), libName});
                    try {
                        System.load(fallbackPath);
                        return;
                    } catch (LinkageError ignored) {
                    }
                }
            }
        }
        // Last resort: copy the library out of the archive into the app data directory and load
        // the copy. I/O exceptions are only logged and end in the not-found error below, while a
        // LinkageError from loading the copy reaches the caller unchanged.
        try {
            File cacheSo = extractFromApk(ctx, soFile, libName, resolvedAbi);
            if (cacheSo != null) {
                System.load(cacheSo.getAbsolutePath());
                return;
            }
        } catch (Exception e) {
            Log.w(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x4a).toString(),
                    StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x73).toString(), e);
        } catch (LinkageError e) {
            throw e;
        }
        throw new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/a".length() ^ 0xe4).toString() + libName);
    }

    /**
     * Extracts libName for one ABI from a single archive. It looks first under the ABI-specific
     * entry path. Unless the ABI is the one decoded at 0x251, it then tries a second entry path
     * formatted with libName alone. Returns null when neither entry exists.
     */
    public static File extractFromApk(Context ctx, File apk, String libName, String abi) throws IOException {
        String dataDir = ctx.getApplicationInfo().dataDir;
        String resolvedAbi = TextUtils.isEmpty(abi) ? getCurrentAbi() : abi;
        File result = extractZipEntry(Arrays.asList(new File[]{apk}),
                String.format(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x224).toString(),
                        new Object[]{resolvedAbi, libName}), new File(dataDir),
                StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x102).toString(),
                resolvedAbi, libName);
        if (result != null) {
            return result;
        }
        if (StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x251).toString()
                .equals(resolvedAbi)) {
            return null;
        }
        return extractZipEntry(Arrays.asList(new File[]{apk}),
                String.format(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x1c1).toString(),
                        new Object[]{libName}), new File(dataDir),
                StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x102).toString(),
                resolvedAbi, libName);
    }

    /**
     * Appends abi unless it is already present, after mapping one decoded ABI name onto another.
     * Whenever the mapped-to name is newly added, the original name is appended right after it, so
     * both appear in that order. A later call with either name then adds nothing, because the
     * original maps to the present name and the mapped-to name is present too.
     */
    public static void addAbiCandidate(List<String> preferredAbis, String abi) {
        String normalizedAbi = abi.equals(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/a".length() ^ 0x68).toString())
                ? StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xd1).toString() : abi;
        if (!preferredAbis.contains(normalizedAbi)) {
            preferredAbis.add(normalizedAbi);
            if (normalizedAbi.equals(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/a".length() ^ 0xd1).toString())) {
                preferredAbis.add(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/a".length() ^ 0x68).toString());
            }
        }
    }

    /**
     * Searches apkFiles in order and returns a cached copy of the first entry called name, or null
     * when no archive has it. The copy's path under destDir is formatted from dirName, abi,
     * libName and a hash of the entry's time, CRC and size. An unchanged entry therefore reuses
     * the file on disk, while a changed one gets a new name. An archive that cannot be opened
     * throws IOException and ends the search.
     */
    public static File extractZipEntry(List<File> apkFiles, String name, File destDir, String dirName, String abi, String libName) throws IOException {
        for (File apkFile : apkFiles) {
            ZipFile zf = new ZipFile(apkFile);
            try {
                ZipEntry entry = zf.getEntry(name);
                // continue still runs the finally block, so each archive that lacks the entry is
                // closed before the next is opened.
                if (entry == null) {
                    continue;
                }
                String content = String.format(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/a".length() ^ 0x12f).toString(),
                        new Object[]{StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x16).toString(),
                                Long.valueOf(entry.getTime()), Long.valueOf(entry.getCrc()), Long.valueOf(entry.getSize())});
                // MurmurHash2 of the entry's metadata, used to name the cached copy
                int hash = 666;
                try {
                    byte[] data = content.getBytes(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/a".length() ^ 0x10f).toString());
                    int len = data.length;
                    // The seed 0x9747b28c is XORed with the byte length. Each full four-byte block
                    // is read little-endian, multiplied, mixed with its own top byte and
                    // multiplied again before being folded into h.
                    int h = len ^ 0x9747b28c;
                    // For a 10-byte string, blocks is 2 and covers bytes 0 to 7. len & ~3 is then
                    // 8, so the tail switch mixes byte 9 under case 2 and byte 8 under case 1.
                    int blocks = len / 4;
                    for (int i = 0; i < blocks; i++) {
                        int offset = i * 4;
                        int k = ((data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24)) * 1540483477;
                        h = (h * 1540483477) ^ ((k ^ (k >>> 24)) * 1540483477);
                    }
                    // Remaining tail bytes; the cases fall through on purpose
                    switch (len % 4) {
                        case 3:
                            h ^= (data[(len & ~3) + 2] & 255) << 16;
                        case 2:
                            h ^= (data[(len & ~3) + 1] & 255) << 8;
                        case 1:
                            h = (h ^ (data[len & ~3] & 255)) * 1540483477;
                            break;
                    }
                    // Final mixing uses an xor-shift by 13, a multiply and an xor-shift by 15. A
                    // zero-length string skips both the loop and the switch, so only this step
                    // runs on the seeded h.
                    h = (h ^ (h >>> 13)) * 1540483477;
                    hash = h ^ (h >>> 15);
                } catch (UnsupportedEncodingException e) {
                }
                File destFile = new File(destDir, String.format(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/a".length() ^ 0x18b).toString(),
                        new Object[]{dirName, abi, libName, Integer.valueOf(hash)}));
                // An existing file with this hash-bearing name is taken as the current copy and
                // returned without reading the entry again.
                if (destFile.exists()) {
                    return destFile;
                }
                File parentDir = destFile.getParentFile();
                parentDir.mkdirs();
                // The entry is written to a temporary file in the same directory and renamed only
                // afterwards, so destFile takes its final name after the copy has finished.
                File tempFile = File.createTempFile(
                        StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x134).toString(),
                        StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x41).toString(),
                        parentDir);
                InputStream in = zf.getInputStream(entry);
                try {
                    try (FileOutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buf = new byte[4096];
                        while (true) {
                            int count = in.read(buf);
                            if (count <= 0) {
                                break;
                            }
                            out.write(buf, 0, count);
                        }
                    }
                } finally {
                    in.close();
                }
                // After the copy has its final name, other cached copies of the same library in
                // that directory are removed. Any failure there is ignored because the file to
                // return is already in place.
                tempFile.renameTo(destFile);
                try {
                    deleteOldCopies(parentDir, libName, destFile.getName());
                } catch (Exception ignored) {
                }
                return destFile;
            } finally {
                zf.close();
            }
        }
        return null;
    }

    /**
     * Deletes regular files in dir whose names start with a prefix built around soName, end with
     * the decoded suffix also used for temporary files, and differ from keepName. If dir cannot be
     * listed, listFiles gives null and nothing is deleted.
     */
    public static void deleteOldCopies(File dir, String soName, String keepName) throws IOException {
        String prefix =
                StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x3b).toString() + soName
                        + StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xfb).toString();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    String name = child.getName();
                    if (!name.equals(keepName) && name.endsWith(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/a".length() ^ 0x41).toString()) && name.startsWith(prefix)) {
                        child.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the ABI read from an ELF header. When detection throws or the machine code is not
     * recognised, it logs an error and falls back to the name decoded at 0xd1, which is the same
     * name detectAbiFromElf gives for machine code 40.
     */
    public static String getCurrentAbi() {
        String abi = null;
        try {
            abi = detectAbiFromElf();
        } catch (Exception e) {
        }
        if (abi == null) {
            Log.e(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x4a).toString(),
                    StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x141).toString());
            return StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xd1).toString();
        }
        return abi;
    }

    // Reads the e_machine field of an ELF header
    public static String detectAbiFromElf() throws IOException {
        String abi = null;
        File f = new File(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xce).toString());
        RandomAccessFile raf = new RandomAccessFile(f,
                StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x144).toString());
        try {
            // Offset 18 is where e_machine starts in an ELF header. Only its low byte is read,
            // which is enough to tell apart the standard codes handled below: 3 for x86, 40 for
            // ARM, 62 for x86-64 and 183 for AArch64. Any other value, including -1 at end of
            // file, leaves abi null.
            raf.seek(18);
            int machine = raf.read();
            raf.close();
            switch (machine) {
                case 3:
                    abi = StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x1c4).toString();
                    break;
                case 40:
                    abi = StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xd1).toString();
                    break;
                case 62:
                    abi = StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xbb).toString();
                    break;
                case 183:
                    abi = StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x251).toString();
                    break;
            }
            return abi;
        } finally {
            raf.close();
        }
    }

    /**
     * Lists the device's ABIs in preference order. From API 21 it uses SUPPORTED_ABIS when that
     * array is non-empty; otherwise it uses CPU_ABI, followed by CPU_ABI2 when the latter is set.
     */
    public static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        }
        return !TextUtils.isEmpty(Build.CPU_ABI2) ? new String[]{Build.CPU_ABI, Build.CPU_ABI2} : new String[]{Build.CPU_ABI};
    }
}
