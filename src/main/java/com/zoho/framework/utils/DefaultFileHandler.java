/*
 * Counts a file as deleted when the delete succeeds or the file is already absent.
 */
package com.zoho.framework.utils;

import java.io.File;

public class DefaultFileHandler implements FileHandler {

    @Override
    public boolean delete(File file) {
        return file.delete() || !file.exists();
    }
}
