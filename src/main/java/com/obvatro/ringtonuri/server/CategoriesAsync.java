/*
 * Downloads the category list in the background and hands it to a listener on the main thread.
 * doInBackground fetches categories.php, turns each JSON array element into a ContentValues row in
 * mData and returns whether that worked; onPostExecute then calls onSucceeded with mData or
 * onFailed. The listener must be set before execute; with none set the outcome is dropped.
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

public class CategoriesAsync extends AsyncTask<Integer, Void, Boolean> {
    private Context context;

    private OnFinishListener mFinishListener;
    private ArrayList<ContentValues> mData;

    public CategoriesAsync(Context context) {
        this.context = context;
    }

    public void setOnFinishListener(OnFinishListener finishListener) {
        mFinishListener = finishListener;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // Built fresh on each run; after a failure its partial contents are never delivered.
        mData = new ArrayList<>();

        try {
            URL url = new URL(C.BASE_URL + "categories.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestProperty("Content-type","application/json");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();
            // getInputStream throws for HTTP error statuses, which lands in the catch along with
            // network and JSON errors.
            String stringResult = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
            conn.disconnect();

            JSONArray jsonArray = new JSONArray(stringResult);
            for (int i = 0; i < jsonArray.length(); i++) {
                ContentValues cv = new ContentValues();
                JSONObject json = jsonArray.getJSONObject(i);
                cv.put("id", json.getString("id"));
                // id is read both as text and as a number; the row whose id is 57 gets a fixed
                // title instead of its nume field. An element missing id, nume or count fails the
                // whole run.
                cv.put("title", (json.getInt("id") == 57) ? "Efecte sonore" : json.getString("nume"));
                cv.put("count", json.getString("count"));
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
