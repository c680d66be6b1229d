// Stand-in for the emoji library's grid: the Unicode emoticons (U+1F600 to U+1F64F), a tap on one telling the listener.
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import hani.momanii.supernova_emoji_library.emoji.Emoji;

public class EmojiGridView extends GridView {
    public interface OnEmojiClickedListener {
        void onEmojiClicked(Emoji emoji);
    }

    public EmojiGridView(Context context) {
        super(context);
        List<Emoji> emojis = new ArrayList<>();
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) emojis.add(new Emoji(codePoint));
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, emojis));
        setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
        setNumColumns(AUTO_FIT);
    }

    public void setOnEmojiClickedListener(final OnEmojiClickedListener listener) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onEmojiClicked((Emoji) parent.getItemAtPosition(position));
            }
        });
    }
}
