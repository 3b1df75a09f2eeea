/*
 * Shows search results as list rows. setData installs a list of MusicInfo and refreshes, and
 * getView fills each recycled row with the track name, a subtitle of singer and album name, and a
 * logo chosen by getSourceLogoRes from the source code. Row taps go to the OnItemClickListener
 * with the row position. That listener is attached only while rows are bound, so it should be set
 * before data arrives.
 */
package com.pelverex.musicsearch.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.data.bean.MusicInfo;
import com.pelverex.musicsearch.ui.c.OnItemClickListener;

import java.util.ArrayList;

public class MusicInfoAdapter extends BaseAdapter{
	
    private Context context;
    private LayoutInflater inflater;

	private OnItemClickListener itemClickListener;

    public MusicInfoAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Maps a MusicInfo.SOURCE_TYPE_* code to its logo drawable: 4 returns the matching drawable
     * and 7 returns 0. Any unlisted code returns 0, including the 0 that a missing JSON "source"
     * yields.
     */
    public int getSourceLogoRes(int source) {
    	int resId = 0;
    	switch (source) {
		case MusicInfo.SOURCE_TYPE_BAIDU:
			resId = R.drawable.ic_music_logo_baidu;
			break;
		case MusicInfo.SOURCE_TYPE_KUGOU:
			resId = R.drawable.ic_music_logo_kugou;
			break;
		case MusicInfo.SOURCE_TYPE_KUWO:
			resId = R.drawable.ic_music_logo_kuwo;
			break;
		case MusicInfo.SOURCE_TYPE_NETEASE:
			resId = R.drawable.ic_music_logo_netease;
			break;
		case MusicInfo.SOURCE_TYPE_QQ:
			resId = R.drawable.ic_music_logo_qq;
			break;
		case MusicInfo.SOURCE_TYPE_XIAMI:
			resId = R.drawable.ic_music_logo_xiami;
			break;
		}
    	return resId;
    	
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    

    private ArrayList<MusicInfo> musicList;
    /**
     * set datas.
     * @param musics
     */
    public void setData(ArrayList<MusicInfo> musics) {
        // Stores the caller's list by reference. notifyDataSetChanged makes the list view ask for
        // its rows again.
        this.musicList = musics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list before setData counts as no rows.
        return musicList != null ? musicList.size() : 0;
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
        MusicInfo musicInfo = musicList.get(position);
        MusicViewHolder viewHolder = null;
        // New rows cache their title, subtitle and logo views in a holder kept on the row's tag.
        // Recycled rows read that holder back instead of searching again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_music_normal, null);
            viewHolder = new MusicViewHolder();
            viewHolder.rowView = convertView;
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_music_first);
            viewHolder.singerView = (TextView) convertView.findViewById(R.id.tv_music_second);
            viewHolder.logoView = (ImageView) convertView.findViewById(R.id.iv_music_right);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MusicViewHolder) convertView.getTag();
        }
        
        int resId = getSourceLogoRes(musicInfo.source);
        // 0 means there is no logo for this source. The view then shows none, not the logo of the
        // row it was recycled from.
        if(resId != 0) {
        	viewHolder.logoView.setImageResource(resId);
        } else {
        	viewHolder.logoView.setImageDrawable(null);
        }
        viewHolder.titleView.setText(musicInfo.sName);
        // Subtitle example: singer "A" and album "B" give "A·B". No singer gives "·B", no album
        // gives "A", and neither gives an empty string, which also clears text left from a
        // recycled row.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(musicInfo.singer)) {
            sb.append(musicInfo.singer);
        }
        if (musicInfo.ablumInfo != null && !TextUtils.isEmpty(musicInfo.ablumInfo.name)) {
        	sb.append("·");
        	sb.append(musicInfo.ablumInfo.name);
        }
        viewHolder.singerView.setText(sb.toString());
        // The listener is set on each bind, so a reused row reports its current position.
        if(itemClickListener != null) {
            final MusicViewHolder theViewHolder = viewHolder;
            viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(theViewHolder.rowView, position);
                }
            });
        }
        return convertView;
    }

    public static final class MusicViewHolder {
        public TextView titleView;
        public TextView singerView;
        public ImageView logoView;
        public View rowView;
    }
}
