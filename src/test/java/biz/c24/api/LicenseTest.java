/*
 * Checks how a licence folder is handled. Through the runtime manager, a folder with no licence
 * falls back to the open edition and prints its banner no more than once. Through the C24 entry
 * point, a licence with a bad checksum is refused, and a folder with no licence file fails with
 * FileNotFoundException.
 */
package biz.c24.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void folderWithoutLicenceRunsTheOpenEditionAndPrintsTheBannerOnce() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for an autoflushing stream into a byte buffer so the banner
        // can be read back; the finally block restores the real stream even if a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            RuntimeManager.getInstance().setRuntimeLicense(folder.getRoot().getPath());
            // The same folder is set a second time so the assertion below can catch a repeated
            // banner.
            RuntimeManager.getInstance().setRuntimeLicense(folder.getRoot().getPath());
        } finally {
            System.setOut(out);
        }
        String banner = printed.toString();
        // The first and last positions of the text are equal only when it occurs at most once
        // (both are -1 when it is absent).
        assertEquals(banner.indexOf("Open Edition"), banner.lastIndexOf("Open Edition"));

        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // The licence description written afterwards must still name the open edition; the message
        // of the assertion is the whole printed text, so a failure shows what was written.
        Utils.printLicense(new PrintStream(shown, true), "warning");
        assertTrue(shown.toString(), shown.toString().contains("* Open Edition"));
    }

    @Test
    public void tamperedLicenceIsRefused() throws Exception {
        File licence = folder.newFile("license.dat");
        FileOutputStream stream = new FileOutputStream(licence);
        // The licence file's checksum attribute is not expected to match the rest, and the test
        // passes only if the exception message mentions the checksum.
        stream.write(("<license licensee=\"Someone\" evaluation=\"false\" runtime=\"true\" perpetual=\"true\""
                + " expiryDate=\"2099-01-01\" checksum=\"AAAAAAAAAAAAAAAAAAAAAAAAAAA=\"/>").getBytes("UTF-8"));
        stream.close();
        try {
            C24.init().withLicence(folder.getRoot().getPath());
            fail("a licence with a wrong checksum was accepted");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("checksum"));
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void c24RequiresALicenceFileInTheFolderItIsGiven() throws Exception {
        // The folder is left empty here, so withLicence finds no licence file to read.
        C24.init().withLicence(folder.getRoot().getPath());
    }
}
