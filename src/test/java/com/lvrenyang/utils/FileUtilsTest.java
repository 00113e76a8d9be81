/*
 * Tests FileUtils.getFiles on a temporary tree. It must return the absolute paths of files whose
 * extension matches regardless of case, at any depth, while skipping folders whose names start
 * with a dot. Results are compared as sets, so the order getFiles returns does not matter.
 */
package com.lvrenyang.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates an empty file and any missing parent folders, and returns its absolute path, the
     * form getFiles is expected to return.
     */
    private String create(String path) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getAbsolutePath();
    }

    @Test
    public void findsFilesInNestedFoldersSkippingHiddenOnes() throws Exception {
        // "A.BIN" matching ".bin" shows that the match ignores case.
        String upper = create("A.BIN");
        String nested = create("sub/deep/b.bin");
        create(".hidden/c.bin");
        create("sub/d.txt");

        assertEquals(new HashSet<>(Arrays.asList(upper, nested)),
                new HashSet<>(new FileUtils().getFiles(folder.getRoot(), ".bin")));
    }

    @Test
    public void arrayFormTakesSeveralExtensions() throws Exception {
        String bin = create("sub/a.bin");
        // "b.Hex" must match ".hex" in the array form as well.
        String hex = create("b.Hex");
        create(".hidden/c.hex");
        create("d.txt");

        assertEquals(new HashSet<>(Arrays.asList(bin, hex)),
                new HashSet<>(new FileUtils().getFiles(folder.getRoot(), new String[]{".bin", ".hex"})));
    }
}
