/*
 * Backs a list of past searches. setData swaps in the list and refreshes, getCount reports its
 * size, and getView binds each LocalHisttoryInfo into a recycled row with a title and a close
 * icon. Taps on the row and on the icon go, with the row position, to two OnItemClickListener
 * callbacks. Listeners are attached only while rows are bound, so set them before setData or
 * before the next refresh.
 */
package com.pelverex.musicsearch.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.data.bean.LocalHisttoryInfo;
import com.pelverex.musicsearch.ui.c.OnItemClickListener;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter{
	
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<LocalHisttoryInfo> historyList;
    public HistoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    
    private OnItemClickListener itemClickListener;
    private OnItemClickListener deleteListener;
    
    
    /**
     * Gets the close icon view and the row position when that icon is tapped.
     */
    public void setOnDeleteListener(OnItemClickListener deletelistener) {
        this.deleteListener = deletelistener;
    }

    /**
     * set datas.
     * @param histories
     */
    public void setData(ArrayList<LocalHisttoryInfo> histories) {
        // Keeps the caller's list itself, so later changes to it show only after another
        // notifyDataSetChanged.
        this.historyList = histories;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is asked for before setData.
        return historyList != null ? historyList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalHisttoryInfo history = historyList.get(position);
        HistoryViewHolder viewHolder = null;
        // A new row is inflated and its child views are cached in a holder on its tag. A recycled
        // row reuses that holder instead of finding its views again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_music_history, null);
            viewHolder = new HistoryViewHolder();
            viewHolder.rowView = convertView;
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_music_first);
            viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.iv_music_right);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }
        // The icon is set on every bind, so a recycled row always shows the close image.
        viewHolder.deleteView.setImageResource(R.drawable.ic_close);
        viewHolder.titleView.setText(history.searchContent);
        // The listener is replaced on every bind, so a recycled row reports its current position
        // and not the one it was first built for.
        if(itemClickListener != null) {
            final HistoryViewHolder fViewHolder = viewHolder;
            viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(fViewHolder.rowView, position);
                }
            });
        }
        // The same per-bind replacement keeps the delete position in step with the row now shown.
        if(deleteListener != null) {
            final HistoryViewHolder fHistoryViewHolder = viewHolder;
            viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteListener.onItemClick(fHistoryViewHolder.deleteView, position);
                }
            });
        }
        return convertView;
    }

    public static final class HistoryViewHolder {
        public TextView titleView;
        public ImageView deleteView;
        public View rowView;
    }
}
