/*
 * Backs a list-style view with a fixed array of suggestion strings, one TextView row per entry.
 * getView reuses convertView and the holder stored in its tag, so each row's TextView is looked up
 * only once.
 */
package com.dralelor.chatapp.chatapplication.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;

public class SuggestionAdapter extends BaseAdapter {

    String[] suggestions;
    LayoutInflater inflater;
    UserPreferences session;
    ChatActivity activity;

    public SuggestionAdapter(ChatActivity activity, String[] suggestions) {
        this.session = new UserPreferences(activity);
        this.suggestions = suggestions;
        this.activity = activity;

        inflater = LayoutInflater.from(activity);
    }

    public String getSuggestion(int position) {
        // position must lie between 0 and length - 1, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return suggestions[position];
    }

    @Override
    public int getCount() {
        return suggestions.length;
    }

    @Override
    public Object getItem(int position) {
        return getSuggestion(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the array index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestionViewHolder holder;
        View view = convertView;
        if (view == null) {
            holder = new SuggestionViewHolder();
            // Inflating with a null parent ignores the layout_ attributes on the root of
            // suggestion_list.
            view = inflater.inflate(R.layout.suggestion_list, null);
            holder.suggestionText = (TextView) view.findViewById(R.id.text_sug);
            view.setTag(holder);
        } else {
            holder = (SuggestionViewHolder) view.getTag();
        }

        holder.suggestionText.setText(suggestions[position]);

        return view;
    }

    private class SuggestionViewHolder {
        TextView suggestionText;
    }
}
