/*
 * Loads one page of files for a category in the background and reports it to a listener on the
 * main thread. The category id comes from the constructor and the page number from execute;
 * doInBackground builds the URL, fetches the JSON array and maps each element to a ContentValues
 * row in mData, and onPostExecute passes mData to onSucceeded or calls onFailed. Any exception
 * makes the whole page fail, with no partial result delivered.
 */
package com.obvatro.ringtonuri.server;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.obvatro.ringtonuri.C;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilesAsync extends AsyncTask<Integer, Void, Boolean> {
    private Context context;
    private String cid;

    private OnFinishListener mFinishListener;
    private ArrayList<ContentValues> mData;

    public FilesAsync(Context context, String cid) {
        this.context = context;
        this.cid = cid;
    }

    public void setOnFinishListener(OnFinishListener finishListener) {
        mFinishListener = finishListener;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // Only the first execute argument is read.
        int page = params[0];

        mData = new ArrayList<>();

        try {
            String urlAddress = C.BASE_URL + "files.php?cid=" + cid;
            // Page 1 leaves the parameter off; with cid 12 and page 3 the request is
            // files.php?cid=12&page=3.
            if (page > 1) {
                urlAddress += "&page=" + page;
            }
            URL url = new URL(urlAddress);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestProperty("Content-type","application/json");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();
            String stringResult = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
            conn.disconnect();

            JSONArray jsonArray = new JSONArray(stringResult);
            for (int i = 0; i < jsonArray.length(); i++) {
                ContentValues cv = new ContentValues();
                // Server field names become row keys: titlu to title, descarcari to downloads,
                // link to src, data to date, all kept as strings.
                JSONObject json = jsonArray.getJSONObject(i);
                cv.put("id", json.getString("id"));
                cv.put("title", json.getString("titlu"));
                cv.put("downloads", json.getString("descarcari"));
                cv.put("src", json.getString("link"));
                cv.put("date", json.getString("data"));
                mData.add(cv);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread, so listeners may update views directly.
        if (result) {
            if (mFinishListener != null) {
                mFinishListener.onSucceeded(mData);
            }
        } else {
            if (mFinishListener != null) {
                mFinishListener.onFailed();
            }
        }
    }

    public interface OnFinishListener {
        void onSucceeded(ArrayList<ContentValues> data);

        void onFailed();
    }
}
