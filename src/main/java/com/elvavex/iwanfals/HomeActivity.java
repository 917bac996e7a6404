/*
 * Builds the launcher list in code: SCREENS and SCREEN_TITLES are parallel arrays, so the row at
 * position i shows title i and a tap on it opens screen i.
 */
package com.elvavex.iwanfals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher. It lists the audio screens by their titles and opens the one tapped; the screens
 * come back here with Up.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Both arrays must keep the same length and order; a screen without a title gets no row, and
     * an extra title would give a row whose position runs past SCREENS and throws on tap.
     */
    private static final Class<?>[] SCREENS = { Audio362111.class, Audio362232.class, Audio362342.class };
    private static final int[] SCREEN_TITLES = { R.string.Audio362111_activity_title,
            R.string.Audio362232_activity_title, R.string.Audio362342_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        // The ListView is the whole content view, so no layout file is used.
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
        setContentView(listView);
    }
}
