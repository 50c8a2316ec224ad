/*
 * Fills the rows of a playlist list view from a list of VideoItem objects, showing each item's
 * number and upper-cased title. Item ids come from the item numbers, and the adapter reports them
 * as stable, so the list can match rows across data changes by number.
 */
package com.zalvatra.player.ui.view.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalvatra.player.R;
import com.zalvatra.player.ui.list.core.model.VideoItem;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("Convert2Diamond")
public class PlayListAdapter extends ArrayAdapter<VideoItem>  {

    public PlayListAdapter(Context context, List<VideoItem> items) {
        super(context, 0, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses convertView when the list offers one and inflates the row layout only otherwise.
        // A null item returns the row unchanged.
        VideoItem videoItem = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.video_play_list_item, parent, false);
        }
        if (videoItem == null) {
            return convertView;
        }
        TextView number = convertView.findViewById(R.id.video_play_list_item_id);
        TextView title = convertView.findViewById(R.id.video_play_list_item_title);
        number.setText(String.valueOf(videoItem.getNumber()));
        title.setText(videoItem.getTitle().toUpperCase());
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Clamps the position into the list before the lookup. A position of 7 in a list of five
        // items reads item 4, and a negative position reads item 0.
        if (position >= this.getCount()) {
            position =(this.getCount() - 1);
        }
        if (position < 0) {
            position = 0;
        }
        if (this.getItem(position) == null) {
            return 0;
        }
        return Objects.requireNonNull(this.getItem(position)).getNumber();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
