/*
 * Deletes a directory tree on its own thread so the caller returns at once, using Commons IO for
 * the recursive removal.
 */
package de.veldalin.bosch.measuringcamera.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DirectoryHelper {

    public static DirectoryHelper getInstance() {
        // Each call returns a new instance.
        return new DirectoryHelper();
    }

    public static void deleteDirectory(String filePath) {
        DeleteDirThread deleteDirThread = new DeleteDirThread(filePath);
        // No completion is reported. A missing path is skipped, and an IOException is only
        // printed.
        deleteDirThread.start();
    }


    private static class DeleteDirThread extends Thread {
        private String directoryPath;

        public DeleteDirThread(String directoryPath) {
            this.directoryPath = directoryPath;
        }

        @Override
        public void run() {
            super.run();

            File f = new File(directoryPath);
            if (f.exists()) {
                try {
                    FileUtils.cleanDirectory(f);
                    FileUtils.deleteDirectory(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
