package com.zoho.framework.utils;

import java.io.File;

/**
 * Deletes the files marked for clean-up; named by the configuration key file.handler.
 */
public interface FileHandler {

    /**
     * Returns true when the file is gone.
     */
    boolean delete(File file);
}
