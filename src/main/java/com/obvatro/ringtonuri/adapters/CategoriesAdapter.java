package com.obvatro.ringtonuri.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvatro.ringtonuri.R;

import java.util.ArrayList;

/**
 * Category rows, each with its title and file count. Tapping a row reports its position.
 */
public class CategoriesAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private ArrayList<ContentValues> mData;
    private OnRowClickListener mRowClickListener;

    public CategoriesAdapter(Context context, ArrayList<ContentValues> data)
    {
        this.layoutInflater = LayoutInflater.from(context);

        this.mData = data;
    }

    public void setOnRowClickListener(OnRowClickListener rowClickListener)
    {
        mRowClickListener = rowClickListener;
    }

    @Override
    public int getCount()
    {
        return this.mData.size();
    }

    @Override
    public ContentValues getItem(int position)
    {
        return this.mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.category, parent, false);
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
            convertView.setOnClickListener(clickListener);
        }

        ContentValues cv = this.getItem(position);
        viewHolder.title.setText(cv.getAsString("title"));
        viewHolder.count.setText(cv.getAsString("count"));
        viewHolder.position = position;

        return convertView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Rows are recycled, so the position is read from the row's holder at click time.
            if (mRowClickListener != null) {
                mRowClickListener.onRowPressed(((ViewHolder) v.getTag()).position);
            }
        }
    };

    private class ViewHolder
    {
        private TextView title, count;
        private int position;

        public ViewHolder(View convertView)
        {
            this.title = convertView.findViewById(R.id.tv_title);
            this.count = convertView.findViewById(R.id.tv_count);
        }
    }

    public interface OnRowClickListener
    {
        void onRowPressed(int position);
    }
}
