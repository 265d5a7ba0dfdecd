/*
 * Adapts a list of MessageItem from a single message category to list rows. getView reuses row
 * views through ViewHolder tags and fills in the title, the date with the source, and the
 * HTML-rendered content. It shows the confirm button only for items with a URL. The header icon
 * and label come from the adapter-wide type, so every row of one adapter shows the same header.
 */
package com.obvovik.comcap.View;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.text.Html;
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

public class MessageListAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference and read on every getCount and getView call, so
     * changes to it appear once the list view is told the data changed.
     */
    private List<MessageItem> messages;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Category code 0 to 4 that picks the header; any other value sets nothing and leaves the
     * header as inflated.
     */
    private int type;

    private int maxItems = 6;

    public MessageListAdapter(Context c, List<MessageItem> messages, int type) {
        this.context = c;
        this.messages = messages;
        this.type = type;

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
        public ImageView headImage;
        public TextView headTitle;
        public TextView fromText;
        public TextView title;
        public TextView content;
        public TextView sureButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means there is no row to recycle, so a row is inflated and its child
        // views are cached in a ViewHolder tag; recycled rows then skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_message_list, null);
            holder.headImage = (ImageView) convertView.findViewById(R.id.message_head_img);
            holder.headTitle = (TextView) convertView.findViewById(R.id.message_head_title);
            holder.fromText = (TextView) convertView.findViewById(R.id.message_from);
            holder.title = (TextView) convertView.findViewById(R.id.message_title);
            holder.content = (TextView) convertView.findViewById(R.id.message_content);
            holder.sureButton = (TextView) convertView.findViewById(R.id.message_sure);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MessageItem messageItem = messages.get(position);

        holder.title.setText(messageItem.title);

        // android.icu SimpleDateFormat needs API level 24. A null time leaves dateStr empty, so
        // the line starts with the two separator spaces before the source.
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
        String dateStr = "";
        if (messageItem.time != null) {
            dateStr = format.format(messageItem.time);
        }
        holder.fromText.setText(dateStr + "  " + messageItem.source);

        // Content is parsed as HTML, so markup in it renders as styled text.
        holder.content.setText(Html.fromHtml(messageItem.content));

        // TextUtils.isEmpty treats null and "" alike, which hides the button for both.
        if (TextUtils.isEmpty(messageItem.url)) {
            holder.sureButton.setVisibility(View.GONE);
        } else {
            holder.sureButton.setVisibility(View.VISIBLE);
        }


        if (type == 0) {
            holder.headImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.message_icon5));
            holder.headTitle.setText("咖咖执行力团队");
        } else if (type == 1) {
            holder.headImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.time));
            holder.headTitle.setText("时间服务");
        } else if (type == 2) {
            holder.headImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.project));
            holder.headTitle.setText("项目");
        } else if (type == 3) {
            holder.headImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.task));
            holder.headTitle.setText("任务");
        } else if (type == 4) {
            holder.headImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.daily));
            holder.headTitle.setText("日报");
        }

        return convertView;
    }
}
