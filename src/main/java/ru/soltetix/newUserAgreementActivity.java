/*
 * Displays the user agreement in the saved language. It joins several agreement string resources
 * in a fixed order and splits the result on newlines. The first line goes into the existing
 * ua_content view, and each remaining line gets a new TextView appended to ua_lay, filled 100 ms
 * later. The toolbar's up button closes the activity.
 */
package ru.soltetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import ru.soltetix.utils.LanguageSelector;

public class newUserAgreementActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Same lookup as in the other screens: the "language" preference is an index into
        // locale_list, with LanguageSelector supplying the default from the system language.
        conf.locale = new Locale(
                getResources().getStringArray(R.array.locale_list)[prefs.getInt("language",
                        new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.new_uagreement);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.al_useragreement));

        // No separators are added between the parts, so line breaks come only from the resources
        // themselves. A part without a trailing newline runs straight into the next one.
        String GotTxt =
                getString(R.string.ua_content) +
                        getString(R.string.ua_content4_5) +
                        getString(R.string.ua_content6) +
                        getString(R.string.ua_content7) +
                        getString(R.string.ua_content8) +
                        getString(R.string.ua_content9) +
                        getString(R.string.ua_content10) +
                        getString(R.string.ua_content11);

        // split drops trailing empty strings; if the text has no newline, only strs[0] is shown
        // and the loop adds nothing.
        final String[] strs = GotTxt.split("\n");

        ((TextView) findViewById(R.id.ua_content)).setText(strs[0]);

        for (int i = 1; i < strs.length; i++) {
            final String s = strs[i];
            final TextView tv = new TextView(this);
            ((LinearLayout) findViewById(R.id.ua_lay)).addView(tv);
            // Each view is added at once but stays empty until its delayed runnable sets the text
            // on the main thread about 100 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tv.setText(s);
                }
            }, 100);

        }
    }

    //Иерархическая навигация назад
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this screen, then still passes the item on to the superclass.
                finish();
                // app icon in action bar clicked; go home
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
