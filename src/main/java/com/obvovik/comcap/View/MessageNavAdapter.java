/*
 * Adapts a list of MessageItem to the rows of the message navigation list, one row per category.
 * Fields are reused by meaning: level picks the category icon and name, type is the number shown
 * in the unread badge, title is the preview line, and time is shown as month/day. Rows are
 * recycled through ViewHolder tags.
 */
package com.obvovik.comcap.View;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.comcap.R;
import com.obvovik.comcap.model.MessageItem;

import java.util.List;

public class MessageNavAdapter extends BaseAdapter {
    private List<MessageItem> messages;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Keeps the caller's list by reference; every count and row read goes to that list.
     */
    public MessageNavAdapter(Context c, List<MessageItem> messages) {
        this.context = c;
        this.messages = messages;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        public ImageView icon;
        public ImageView roundBadge;
        public TextView numberText;
        public TextView titleText;
        public TextView contentText;
        public TextView dateText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates and caches child views only when there is no row to recycle.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_message_nav_list, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.message_nav_icon);
            holder.roundBadge = (ImageView) convertView.findViewById(R.id.message_nav_round);
            holder.numberText = (TextView) convertView.findViewById(R.id.message_nav_num);
            holder.titleText = (TextView) convertView.findViewById(R.id.message_nav_title);
            holder.contentText = (TextView) convertView.findViewById(R.id.message_nav_content);
            holder.dateText = (TextView) convertView.findViewById(R.id.message_nav_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MessageItem messageItem = messages.get(position);

        // type doubles as the unread count. A value of 0 hides the badge and number, and any other
        // value shows it, so type 5 shows "5".
        if (messageItem.type == 0) {
            holder.numberText.setVisibility(View.GONE);
            holder.roundBadge.setVisibility(View.GONE);
        } else {
            holder.numberText.setVisibility(View.VISIBLE);
            holder.roundBadge.setVisibility(View.VISIBLE);
            holder.numberText.setText("" + messageItem.type);
        }

        // A null or empty title shows a fixed placeholder text instead of a preview.
        if (!TextUtils.isEmpty(messageItem.title)) {
            holder.contentText.setText(messageItem.title);
        } else {
            holder.contentText.setText("暂无新消息");
        }

        // Formats month and day with two digits each, for example 03/05. A null time hides the
        // date view rather than leaving old text from a recycled row.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd");
        if (messageItem.time != null) {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(format.format(messageItem.time));
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        // level 0 to 4 selects the icon and name. Any other value sets neither, so a recycled row
        // keeps the icon and name of the item it last showed.
        if (messageItem.level == 0) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
            holder.titleText.setText("咖咖执行力团队");
        } else if (messageItem.level == 1) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.message_icon4));
            holder.titleText.setText("时间服务");
        } else if (messageItem.level == 2) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.message_icon3));
            holder.titleText.setText("项目");
        } else if (messageItem.level == 3) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.message_icon2));
            holder.titleText.setText("任务");
        } else if (messageItem.level == 4) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.message_icon1));
            holder.titleText.setText("日报");
        }

        return convertView;
    }
}
