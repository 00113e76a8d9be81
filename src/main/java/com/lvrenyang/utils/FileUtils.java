/*
 * Collects absolute paths of files under a directory tree whose paths end with a given suffix,
 * checked case-insensitively on the file side. Each getFiles walks one directory listing, skips
 * subdirectories whose names begin with a dot, and recurses into the rest. A non-directory, or a
 * directory whose listing returns null, yields an empty list.
 */
package com.lvrenyang.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Replaced at the start of each getFiles call, so a list already returned is not changed by
     * later calls.
     */
    private List<String> filePaths = new ArrayList<String>();

    public List<String> getFiles(File f, String extension) {
        filePaths = new ArrayList<String>();
        if (!f.isDirectory()) {
            return filePaths;
        }

        File[] allFile = f.listFiles();
        if (allFile == null) {
            return filePaths;
        }

        String tmp = null;
        for (int i = 0; i < allFile.length; i++) {
            if (allFile[i].isDirectory()) {
                tmp = allFile[i].getName();
                if (tmp == null)
                    continue;
                else if (tmp.length() <= 0)
                    continue;
                else if (tmp.charAt(0) == '.')
                    continue;
                else {
                    // A fresh FileUtils is used because the nested getFiles resets filePaths,
                    // which would otherwise wipe this call's results.
                    filePaths.addAll(new FileUtils().getFiles(allFile[i], extension));
                    continue;
                }
            } else if (allFile[i].isFile()) {
                tmp = allFile[i].getAbsolutePath();
                // Compares the last extension.length() characters of the path, so include the dot
                // if one is wanted: "/d/A.TXT" with ".txt" matches; a path shorter than the suffix
                // makes substring throw.
                if (checkExtension(tmp.substring(tmp.length()
                        - extension.length()), extension))// 用于选择指定扩展名的文件
                {
                    filePaths.add(tmp);
                }
            } else {
                continue;
            }
        }

        return filePaths;
    }

    public List<String> getFiles(File f, String[] extension) {
        filePaths = new ArrayList<String>();
        if (!f.isDirectory()) {
            return filePaths;
        }
        File[] allFile = f.listFiles();
        if (allFile == null) {
            return filePaths;
        }

        String tmp = null;
        for (int i = 0; i < allFile.length; i++) {
            if (allFile[i].isDirectory()) {
                tmp = allFile[i].getName();
                if (tmp == null)
                    continue;
                else if (tmp.length() <= 0)
                    continue;
                else if (tmp.charAt(0) == '.')
                    continue;
                else {
                    filePaths.addAll(new FileUtils().getFiles(allFile[i], extension));
                    continue;
                }
            } else if (allFile[i].isFile()) {
                tmp = allFile[i].getAbsolutePath();
                // Stops at the first matching suffix, so a file is added at most once even if a
                // suffix is listed twice.
                for (int j = 0; j < extension.length; j++) {
                    if (checkExtension(
                            tmp.substring(tmp.length() - extension[j].length()),
                            extension[j]))// 用于选择指定扩展名的文件
                    {
                        filePaths.add(tmp);
                        break;
                    }
                }
            } else {
                continue;
            }
        }

        return filePaths;
    }

    /**
     * Lowercases only ASCII A to Z in extension1 and compares with extension2 exactly, so
     * extension2 must already be lowercase: "PDF" against "pdf" matches, "pdf" against "PDF" does
     * not.
     */
    private boolean checkExtension(String extension1, String extension2) {
        if (extension1.length() != extension2.length())
            return false;

        String tmp = "";
        for (int i = 0; i < extension1.length(); i++) {
            char tmpc = extension1.charAt(i);
            if (tmpc >= 'A' && tmpc <= 'Z') {
                tmp = tmp + (char) (tmpc + ('a' - 'A'));
            } else {
                tmp = tmp + tmpc;
            }
        }
        if (tmp.equals(extension2))
            return true;
        else
            return false;

    }
}
