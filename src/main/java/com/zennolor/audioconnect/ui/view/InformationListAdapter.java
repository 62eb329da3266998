/*
 * Draws each InformationListItem into the row layout given to the constructor. It reuses a
 * recycled row when one is offered, shows the notice title, and sets the unread badge from the
 * transition id. With tranId 2 the badge is VISIBLE for read flag 0 and INVISIBLE otherwise, so
 * the row keeps its space. For any other tranId it is GONE. mItems is the same list handed to
 * ArrayAdapter, so an item removed through the adapter also disappears from here.
 */
package com.zennolor.audioconnect.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.manager.InformationListManager;

import java.util.List;
import java.util.Objects;

/**
 * List adapter of information list screen
 */
public class InformationListAdapter extends ArrayAdapter<InformationListItem> {

    private final int mTranId;
    private final int mResource;
    private final LayoutInflater mInflater;
    private final List<InformationListItem> mItems;

    public InformationListAdapter(Context context, int resource,
                                  List<InformationListItem> items, int tranId) {
        super(context, resource, items);
        mResource = resource;
        mItems = items;
        mTranId = tranId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView != null) {
            view = convertView;
        } else {
            // A row is inflated only when there is no recycled view to reuse. It is inflated with
            // no parent.
            view = mInflater.inflate(mResource, null);
        }

        // The position indexes the shared list directly, so it must stay in step with the
        // adapter's count.
        InformationListItem informationListItem = mItems.get(position);

        Objects.requireNonNull(InformationListManager.getInstance());
        if (2 == mTranId) {
            //a recycled view keeps its previous badge state, so visibility of unread is set here every time
            if (informationListItem.getReadFlag() == 0){
                ImageView unreadVerticalBar = view.findViewById(R.id.unread_badge);
                // Unread: visible
                unreadVerticalBar.setVisibility(View.VISIBLE);
            }else {
                // Don't show a blue bar for already read.
                ImageView unreadVerticalBar = view.findViewById(R.id.unread_badge);
                unreadVerticalBar.setVisibility(View.INVISIBLE);
            }
        } else {
            // Don't show a blue bar for other transitions.
            ImageView unreadVerticalBar = view.findViewById(R.id.unread_badge);
            unreadVerticalBar.setVisibility(View.GONE);
        }

        // Display title
        TextView title = view.findViewById(R.id.info_title);
        // The title is set on every call because a recycled row still shows the previous item's
        // title.
        title.setText(informationListItem.getNoticeTitle());

        return view;
    }
}
