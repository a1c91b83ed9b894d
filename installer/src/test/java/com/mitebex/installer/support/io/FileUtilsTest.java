/*
 * Exercises the installer's file helpers inside a JUnit temporary folder that is created and
 * deleted around each test. The tests cover per-folder checksum files, recursive copying and
 * reading back, directory emptiness checks, appending to a log, path normalising and joining, and
 * error formatting. A last test writes a properties file encrypted and reads it back. Each test
 * builds its own tree under the folder root, so the tests share nothing but the checksum file
 * name.
 */
package com.mitebex.installer.support.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.installer.Servers;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
    /**
     * A fresh root for every test method; every tree below is built under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The name of the checksum file written into each folder that holds files; the tests look for
     * it at every level of the tree.
     */
    private static final String CHECKSUMS = ".checksum.mitebex.xml";

    @Test
    public void checksumFilesGeneratedPerFolderAndRemoved() throws Exception
    {
        // The tree has a file at the top, an empty file one level down and a folder with no files,
        // so each checksum case appears once.
        Servers.write(folder.getRoot(), "tree/a.txt", "abc");
        Servers.write(folder.getRoot(), "tree/sub/b.txt", "");
        new File(folder.getRoot(), "tree/empty").mkdirs();
        File tree = new File(folder.getRoot(), "tree");

        FileUtils.generateChecksums(tree);
        // Each folder's checksum file lists only its own files: the top one names a.txt but not
        // sub/b.txt, and the sub folder's file carries the value for the empty file.
        String top = new String(Files.readAllBytes(new File(tree, CHECKSUMS).toPath()), "UTF-8");
        assertTrue(top, top.contains("file=\"a.txt\" value=\"900150983cd24fb0d6963f7d28e17f72\""));
        assertFalse(top.contains("b.txt"));
        assertTrue(new String(Files.readAllBytes(new File(tree, "sub/" + CHECKSUMS).toPath()), "UTF-8")
            .contains("value=\"d41d8cd98f00b204e9800998ecf8427e\""));
        // A folder with no files gets no checksum file at all.
        assertFalse(new File(tree, "empty/" + CHECKSUMS).exists());

        // Removal walks the same tree and deletes only the checksum files, while data such as
        // a.txt stays.
        FileUtils.removeChecksums(tree);
        assertFalse(new File(tree, CHECKSUMS).exists() || new File(tree, "sub/" + CHECKSUMS).exists());
        assertTrue(new File(tree, "a.txt").exists());
    }

    @Test
    public void filesCopiedReadAndChecked() throws Exception
    {
        // The copy is recursive: copying src to dest recreates x/a.txt beneath dest.
        Servers.write(folder.getRoot(), "src/x/a.txt", "one\ntwo");
        FileUtils.copyFile(new File(folder.getRoot(), "src"), new File(folder.getRoot(), "dest"));
        String dest = new File(folder.getRoot(), "dest/x").getPath();
        // stringFromFile ends every line with a newline, so two lines without a final newline come
        // back with one. stringArrayFromFile returns the bare lines. The folder is given without
        // and then with a trailing slash, and both calls find the file.
        assertEquals("one\ntwo\n", FileUtils.stringFromFile(dest, "a.txt"));
        assertArrayEquals(new String[] { "one", "two" }, FileUtils.stringArrayFromFile(dest + "/", "a.txt"));
        assertFalse(FileUtils.isEmpty(dest));
        // A new folder counts as empty, while a path to a file is refused with an exception rather
        // than answered with false.
        assertTrue(FileUtils.isEmpty(folder.newFolder("none").getPath()));
        try
        {
            FileUtils.isEmpty(dest + "/a.txt");
            fail("a file is no directory");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().contains("NOT a valid directory"));
        }
        try
        {
            FileUtils.stringFromFile(dest, "missing.txt");
            fail("no such file");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().contains("missing.txt"));
        }

        String log = new File(folder.getRoot(), "log.xml").getPath();
        // Each call adds a message element to the same file, and both must be present afterwards,
        // so the second call does not overwrite the first.
        FileUtils.appendToLog(log, "a line for the log");
        FileUtils.appendToLog(log, "another line");
        // With an empty folder argument, the full path in the second argument names the file.
        String logged = FileUtils.stringFromFile("", log);
        assertTrue(logged, logged.contains("<message>a line for the log</message>") && logged.contains("<message>another line</message>"));
    }

    @Test
    public void pathsCombinedAndNormalized() throws Exception
    {
        // Backslashes become forward slashes, and a false flag appends a trailing slash while true
        // leaves none. The one-argument form appends the platform separator, and null gives an
        // empty string.
        assertEquals("C:/a/b/", FileUtils.normalizePath("C:\\a\\b", false));
        assertEquals("C:/a/b", FileUtils.normalizePath("C:\\a\\b", true));
        assertEquals("logs" + File.separator, FileUtils.normalizePath("logs"));
        assertEquals("", FileUtils.normalizePath(null));
        assertEquals("/opt/app/sub/", FileUtils.combinePaths("/opt/app", "sub"));
        // getPath returns the part before the last separator. With only a drive prefix, as in
        // C:f.txt, it returns the drive, and with no separator at all an empty string.
        assertEquals("C:\\dir", FileUtils.getPath("C:\\dir\\f.txt"));
        assertEquals("C:", FileUtils.getPath("C:f.txt"));
        assertEquals("", FileUtils.getPath("f.txt"));
        assertEquals("C:\\dir", FileUtils.removeTrailingSlash("C:\\dir\\"));

        Exception error = new IllegalStateException("broken");
        // Without the flag the result is the exception's class and message; with true the stack
        // trace follows, and it names this test class.
        assertEquals("java.lang.IllegalStateException: broken", FileUtils.formatError(error));
        assertTrue(FileUtils.formatError(error, true).contains("at com.mitebex.installer.support.io.FileUtilsTest"));
    }

    @Test
    public void securedPropertiesWrittenEncryptedAndReadBackEqual() throws Exception
    {
        String file = new File(folder.getRoot(), "conf/secured.properties").getPath();
        // The password must not appear in plain text in the written file, yet a new instance on
        // the same path reads it back unchanged.
        SecuredPersistentProperties secured = new SecuredPersistentProperties(file);
        secured.getProperties().setProperty("JDBC_PASSWORD", "s3cret");
        // A key with non-ASCII characters is written but does not come back on reading, so the
        // size of one shows only the password key survived.
        secured.getProperties().setProperty("\u00e9t\u00e9", "dropped on reading");
        secured.write();

        assertFalse(new String(Files.readAllBytes(new File(file).toPath()), "ISO-8859-1").contains("s3cret"));
        Properties read = new SecuredPersistentProperties(file).getProperties();
        assertEquals("s3cret", read.getProperty("JDBC_PASSWORD"));
        assertEquals(1, read.size());
    }
}
