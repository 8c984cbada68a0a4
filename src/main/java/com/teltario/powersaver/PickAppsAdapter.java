/*
 * Binds a list of PickAppInfo records to list rows, each showing the app's label, icon and a
 * switch. The switch shows the item's checked flag and is enabled or disabled for all rows at
 * once. selectAll and deselectAll change the flag on every item and redraw.
 */
package com.teltario.powersaver;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class PickAppsAdapter extends BaseAdapter {

    private Activity mActivity;
    private boolean mIsEnabled;
    private List<PickAppInfo> mList;

    public PickAppsAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Changes the records in the list the caller passed in, so the caller sees the new flags too.
     * Null entries are skipped.
     */
    private void setAllChecked(boolean checked) {
        if (mList == null) {
            return;
        }
        for (PickAppInfo item : mList) {
            if (item != null) {
                item.setChecked(checked);
            }
        }
    }

    /**
     * Takes effect the next time rows are bound; this call does not redraw by itself.
     */
    public void setItemsEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    /**
     * A null list is ignored and the current list is kept. The list is stored as given, not
     * copied.
     */
    public void setItems(List<PickAppInfo> list) {
        if (list == null) {
            return;
        }

        mList = list;

        notifyDataSetChanged();
    }

    public List<PickAppInfo> getItems() {
        return mList;
    }

    public void deselectAll() {
        setAllChecked(false);
        notifyDataSetChanged();
    }

    public void selectAll() {
        setAllChecked(true);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Recycled rows keep their views in a ViewHolder tag, so the lookups only happen when a row is
     * first inflated. Every field, including the enabled state, is set again on each bind because
     * a reused row still shows its old item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder(this);
            convertView = mActivity.getLayoutInflater()
                    .inflate(R.layout.listview_app_item2, parent, false);

            holder.textView = (TextView) convertView.findViewById(R.id.app_name_text2);
            holder.imageView = (ImageView) convertView.findViewById(R.id.app_item_icon2);
            holder.switchView = (Switch) convertView.findViewById(R.id.app_switch);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PickAppInfo item = (PickAppInfo) getItem(position);
        holder.textView.setText(item.getAppName());
        holder.imageView.setImageDrawable(item.getIcon());
        holder.switchView.setChecked(item.isChecked());
        holder.switchView.setEnabled(mIsEnabled);

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
        Switch switchView;
        final PickAppsAdapter adapter;

        ViewHolder(PickAppsAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
