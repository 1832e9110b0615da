package com.bellalia.model;

import com.bellalia.appdata.Constants.FileType;

/**
 * Text for FileWriterTask to write: the content, the file's name and its kind.
 */
public class FileData {

    public String content, name;
    public FileType type;
}
