package com.obvatro.ringtonuri.server;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.obvatro.ringtonuri.MainActivity;
import com.obvatro.ringtonuri.dialogs.ErrorDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Downloads one file, after asking, into the device's public Ringtones folder under its title.
 */
public class DownloadAsync extends AsyncTask<String, Void, Boolean> {
    private MainActivity context;
    private File file;

    public DownloadAsync(MainActivity context) {
        this.context = context;
    }

    public void showDialog(final ContentValues cv) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Descarcare");
        alert.setMessage("Doriti sa descarcati \"" + cv.getAsString("title") + "\"?");
        alert.setPositiveButton("Da", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                execute(cv.getAsString("src"), cv.getAsString("title"));
            }
        });
        alert.setNegativeButton("Nu", null);

        alert.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String src = params[0];

        try {
            String name = Uri.parse(src).getLastPathSegment();
            int dot = name.lastIndexOf('.');
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            folder.mkdirs();
            file = new File(folder, params[1] + (dot < 0 ? "" : name.substring(dot)));

            URL url = new URL(src);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            OutputStream out = new FileOutputStream(file);
            IOUtils.copy(in, out);
            out.close();
            in.close();
            conn.disconnect();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            Toast.makeText(context, "Fisier salvat in " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } else {
            ErrorDialog.show(context);
        }
    }
}
