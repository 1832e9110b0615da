package com.bellalia.plugin;

import android.os.AsyncTask;
import android.os.Environment;

import com.bellalia.model.FileData;
import com.bellalia.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes log files (Constants.FileType.LOG_FILE) off the main thread, into Bellalia/logs/&lt;name&gt;.txt
 * on external storage; each content is added at the file's end.
 */
public class FileWriterTask extends AsyncTask<FileData, Void, Void> {

    private static final String TAG = FileWriterTask.class.getSimpleName();
    private static final String APP_FOLDER = "Bellalia";

    @Override
    protected Void doInBackground(FileData... files) {
        for (FileData fileData : files) {
            // LOG_FILE is the only file type.
            File file = new File(Environment.getExternalStorageDirectory(), APP_FOLDER + "/logs/" + fileData.name + ".txt");

            file.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
                writer.write(fileData.content);
            } catch (IOException e) {
                Log.e(TAG, "Could not write " + file + ": " + e);
            }
        }
        return null;
    }
}
