/*
 * Builds a repacked copy of an update zip. open names "<name>_repack.zip" in PatchParser's update
 * directory and opens a zip stream on it. createEntry adds entries from files, removeEntry marks
 * original names to skip, copyAllEntryFromOriginal copies the remaining original entries, and
 * close finishes the file. Failures are reported by setting mTargetZip to null, which callers read
 * through getTargetZip. Encryption, decryption and package checks go to ApplyPatch, with output
 * names derived from the original file name.
 */
package com.valberen.sau.patch;

import android.content.Context;

import d4.LogOutlines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PatchZip {
    private static final String TAG = "PatchZip";
    private static PatchZip sInstance = null;

    private String mOriginalZip, mTargetZip, mEncryptPath, mEncryptZip, mDecryptZip;
    /**
     * Names of original entries that copyAllEntryFromOriginal must skip; a set, so marking a name
     * twice has no extra effect.
     */
    private Set mRemovedEntries = new HashSet();
    private ZipOutputStream mTargetOut;
    private NumberFormat mFormat = null;

    private PatchZip() {
        mFormat = NumberFormat.getPercentInstance();
    }

    public static synchronized PatchZip getInstance() {
        if (sInstance == null) {
            sInstance = new PatchZip();
        }
        return sInstance;
    }

    /**
     * After this, createEntry and copyAllEntryFromOriginal only log and return until open runs
     * again; clearing the removed names keeps them from applying to the next package. A close
     * failure is logged but does not null mTargetZip.
     */
    public void close() {
        if (mTargetOut != null) {
            LogOutlines.logC(TAG, "close target zip: " + mTargetZip);
            try {
                mTargetOut.flush();
                mTargetOut.close();
            } catch (Exception e) {
                LogOutlines.logErrorC(TAG, "", e);
            }
            mTargetOut = null;
        }

        mRemovedEntries.clear();
    }

    /**
     * copy all the entries in original zip to the target zip EXCEPT for
     * mRemovedEntries
     */
    public void copyAllEntryFromOriginal(Context context,
                                         double percent) {
        if (mTargetOut == null) {
            LogOutlines.logInfo("C", TAG, "out null ! copy entries");
            return;
        }

        ZipFile zipFile = null;
        InputStream is = null;
        try {

            zipFile = new ZipFile(mOriginalZip);
            Enumeration enumeration = zipFile.entries();

            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                String name = zipEntry.getName();
                if (!mRemovedEntries.contains(name)) {
                    // ZipOutputStream rejects a duplicate entry name, so any name later added with
                    // createEntry has to be removed here first.
                    // The original's compressed size is dropped, since this stream may deflate
                    // the data to another size.
                    zipEntry.setCompressedSize(-1);
                    mTargetOut.putNextEntry(zipEntry);
                    is = zipFile.getInputStream(zipEntry);
                    if (is != null) {
                        byte[] buffer = new byte[1024];

                        int len = 0;
                        // read returns -1 at end of data, which ends the loop; a 0-byte read just
                        // writes nothing.
                        while ((len = is.read(buffer, 0, buffer.length)) >= 0) {
                            mTargetOut.write(buffer, 0, len);
                        }
                        is.close();
                        is = null;
                    }
                    mTargetOut.closeEntry();
                    mTargetOut.flush();
                }
            }

        } catch (Exception e) {
            LogOutlines.logErrorC(TAG, "", e);
            // Any failure while copying marks the whole repack as failed through a null target
            // name.
            mTargetZip = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For update path "/data/u/" and firmwareType "/sdcard/rom.ozip" the output is
     * "/data/u/rom_origin.zip". The name needs a '.' after its last '/', or substring throws.
     * Returns true only when ApplyPatch returns 0.
     */
    public boolean createDecryptedFile(String firmwareType){
        String outfile = PatchParser.getInstance().getUpdatePath();
        outfile += firmwareType.substring(firmwareType.lastIndexOf('/') + 1,
                firmwareType.lastIndexOf('.')) + "_origin.zip";
        mDecryptZip = outfile;
        return new ApplyPatch().aesDecryptFile(firmwareType , outfile) == 0;
    }

    /**
     * A nonzero result from ApplyPatch marks the repack as failed, the same way a zip write error
     * does.
     */
    public void createEncryptCode() {
        int result = new ApplyPatch().excuteEncryptCode(mTargetZip);
        if (result != 0){
            mTargetZip = null;
        }
    }

    /**
     * Reads "<name>_repack.zip" from open's naming and writes "<name>_repack_encrypt.zip", so
     * "/a/rom.zip" gives "rom_repack_encrypt.zip" in the update path. The repack should be closed
     * first so the zip is complete.
     */
    public boolean createEncryptedFile(){
        ApplyPatch applyPatch = new ApplyPatch();
        String encryptedZip = PatchParser.getInstance().getUpdatePath();
        String encryptInZip = encryptedZip + mOriginalZip.substring(mOriginalZip.lastIndexOf('/') + 1,
                mOriginalZip.lastIndexOf('.')) + "_repack.zip";
        encryptedZip += mOriginalZip.substring(mOriginalZip.lastIndexOf('/') + 1,
                mOriginalZip.lastIndexOf('.')) + "_repack_encrypt.zip";
        mEncryptZip = encryptedZip;
        return applyPatch.aesEncryptFile(encryptInZip , encryptedZip) == 0;
    }

    /**
     * create a new entry in the target zip with given srcFile
     *
     * @param entryName name of the entry in the target zip
     * @param srcFile path of the file written into the entry
     */
    public void createEntry(String entryName, String srcFile) {
        if (mTargetOut == null) {
            LogOutlines.logInfo("C", TAG, "out null ! create entry: " + entryName);
            return;
        }
        try {
            ZipEntry newEntry = new ZipEntry(entryName);
            mTargetOut.putNextEntry(newEntry);
            FileInputStream is = new FileInputStream(new File(srcFile));
            PatchUtil.outputStreamToStream(is, mTargetOut);
            is.close();
            mTargetOut.closeEntry();
            mTargetOut.flush();
        } catch (Exception e) {
            LogOutlines.logErrorC(TAG, "", e);
            mTargetZip = null;
        }
    }

    public String getDecryptZip(){
        return mDecryptZip;
    }

    /**
     * Holds the "repack.encode" path in the update directory, set by open.
     */
    public String getEncryptFile(){
        return mEncryptPath;
    }

    public String getEncryptZip(){
        return mEncryptZip;
    }

    /**
     * Builds the same name that createEncryptedFile writes to, without encrypting; it relies on
     * mOriginalZip set by open.
     */
    public String getEncryptedFile(){
        String encryptedZip = PatchParser.getInstance().getUpdatePath();
        String encryptInZip = encryptedZip + mOriginalZip.substring(mOriginalZip.lastIndexOf('/') + 1,
                mOriginalZip.lastIndexOf('.')) + "_repack_encrypt.zip";
        return encryptInZip;
    }

    public String getTargetZip() {
        return mTargetZip;
    }

    /**
     * True only when ApplyPatch's verification of target returns 0.
     */
    public boolean isOplusPackage(String target){
        ApplyPatch applyPatch = new ApplyPatch();
        return applyPatch.verifyEncryptedPackage(target) == 0;
    }

    /**
     * Accepts only names ending in .zip or .ozip. Any other name returns at once and keeps the
     * previous state, so the dot used in the name below is always present. For update path
     * "/data/u/" and "/sdcard/rom.ozip" the target becomes "/data/u/rom_repack.zip".
     */
    public void open(String original) {

        if (original == null || (!original.endsWith(".zip") && !original.endsWith(".ozip"))) {
            return;
        }

        mOriginalZip = original;

        mTargetZip = PatchParser.getInstance().getUpdatePath();
        mTargetZip += original.substring(
                original.lastIndexOf('/') + 1, original.lastIndexOf('.'))
                + "_repack.zip";

        mEncryptPath = PatchParser.getInstance().getUpdatePath() + "repack.encode";

        boolean failed = false;

        try {
            File f = new File(mTargetZip);
            // FileOutputStream replaces any existing file of that name, so an earlier repack is
            // overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(f);
            mTargetOut = new ZipOutputStream(fileOutputStream);

            LogOutlines.logC(TAG, "create target zip: " + mTargetZip);

        } catch (IOException e) {
            LogOutlines.logErrorC(TAG, "create " + mTargetZip + " failed", e);

            failed = true;
        }

        if (failed) {
            mTargetZip = null;
        }
    }

    /**
     * Takes effect only if called before copyAllEntryFromOriginal, and it is needed for any name
     * also added with createEntry.
     */
    public void removeEntry(String entryName) {
        mRemovedEntries.add(entryName);
    }
}
