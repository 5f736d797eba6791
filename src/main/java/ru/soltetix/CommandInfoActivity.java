/*
 * Shows the name and description of one command for a device. onCreate applies the saved language
 * the same way the other screens do, then puts the "devname" extra in the toolbar title and the
 * "comname" and "cominfo" extras in two text views. Both the Up button and back go through
 * backAction, which finishes without setting a result.
 */
package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import ru.soltetix.utils.LanguageSelector;

public class CommandInfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set language
        SharedPreferences pSharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] locale_list = getResources().getStringArray(R.array.locale_list);
        // match system lang
        int startLocale = new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage());
        // The stored "language" value indexes locale_list; it falls back to the index matched from
        // the system language. This must happen before setContentView.
        conf.locale = new Locale(locale_list[pSharedPref.getInt("language", startLocale)]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.commandinfo_layout);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // All three extras are read from the launching intent; a missing extra gives null.
        String devname = intent.getStringExtra("devname");
        getSupportActionBar().setTitle(devname);

        String comname = intent.getStringExtra("comname");
        String cominfo = intent.getStringExtra("cominfo");

        TextView comname_tv = findViewById(R.id.ci_comname);
        TextView cominfo_tv = findViewById(R.id.ci_cominfo);

        comname_tv.setText(comname);
        cominfo_tv.setText(cominfo);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backAction();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * The single exit path shared by the Up button and back.
     */
    public void backAction() {
        finish();
    }

}
