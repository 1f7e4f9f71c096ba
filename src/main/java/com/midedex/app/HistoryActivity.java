package com.midedex.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 传输记录：本机云投递过的文件（CloudOutbox），新的在前。 */
public class HistoryActivity extends Activity {
    private final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    private BaseAdapter adapter;
    private TextView tip, empty;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_history);
        tip = findViewById(R.id.hs_tip);
        empty = findViewById(R.id.hs_empty);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int i) { return items.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup parent) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_history, parent, false);
                JSONObject o = items.get(i);
                ((TextView) v.findViewById(R.id.hi_file)).setText(o.optString("name", ""));
                ((TextView) v.findViewById(R.id.hi_event)).setText("已云投递，电脑开机后自动取回");
                ((TextView) v.findViewById(R.id.hi_sub)).setText(size(o.optLong("size", 0)) + " · "
                        + DateFormat.format("yyyy-MM-dd HH:mm", o.optLong("ts", 0)));
                return v;
            }
        };
        ((ListView) findViewById(R.id.hs_list)).setAdapter(adapter);
        findViewById(R.id.hs_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.hs_refresh).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { load(); }
        });
        load();
    }

    private void load() {
        items.clear();
        JSONArray a = CloudOutbox.load(this);
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) items.add(o);
        }
        adapter.notifyDataSetChanged();
        tip.setText("共 " + items.size() + " 条云投递记录（只记在这台手机上）");
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static String size(long n) {
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return String.format(Locale.US, "%.1f KB", n / 1024.0);
        return String.format(Locale.US, "%.1f MB", n / 1048576.0);
    }
}
