/*
 * Loads every setting from the shared preferences into spinners, switches and text fields, with
 * defaults where a key is missing, and writes them all back in saveSettings. Saving happens on
 * back or up. It also happens when a new language is picked, after which the screen recreates
 * itself so onCreate reapplies the locale from the value just saved. Spinner positions map to
 * stored values through resource arrays, and the cluster flag is written only if the user changed
 * it.
 */
package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Arrays;
import java.util.Locale;

import ru.soltetix.utils.LanguageSelector;

/**
 * Application settings: the preferences that the other screens only read (language, map source,
 * HD map, clustering, update interval, first page, tablet layout, server). Back returns to the list
 * (extra "source" true) or to the login screen.
 */
public class SettingsActivity extends AppCompatActivity {

    SharedPreferences sharedPref;
    Spinner langSp, mapSp, firstSp;
    SwitchCompat hdSw, clusterSw, tabletSw;
    EditText intervalEt, serverEt;
    /**
     * Stored map-source values, matched by position to the labels in settings_map_source_lbls.
     */
    String[] mapValues;
    /**
     * Language index applied in onCreate; the spinner listener compares new picks against it.
     */
    int language;
    /**
     * Cluster switch state at load time, so saveSettings can tell whether the user changed it.
     */
    boolean clusterStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // The saved index, or else the one matched to the device locale, picks the locale from
        // locale_list before the layout is inflated.
        language = sharedPref.getInt("language", new LanguageSelector(this).matchLangLocale(configuration.locale.getLanguage()));
        configuration.locale = new Locale(getResources().getStringArray(R.array.locale_list)[language]);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.settings_layout);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings_title));

        langSp = findViewById(R.id.settings_language);
        mapSp = findViewById(R.id.settings_map_source);
        firstSp = findViewById(R.id.settings_firstpage);
        hdSw = findViewById(R.id.settings_map_hd);
        clusterSw = findViewById(R.id.settings_map_cluster);
        tabletSw = findViewById(R.id.settings_tablet);
        intervalEt = findViewById(R.id.settings_upd_interval);
        serverEt = findViewById(R.id.settings_server);

        langSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.set_language_list)));
        langSp.setSelection(language);
        mapSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.settings_map_source_lbls)));
        mapValues = getResources().getStringArray(R.array.settings_map_source_values);
        // same default as the list screen: default_map_source for Russian, alt_map_source otherwise
        String mapsource = sharedPref.getString("map_source", getString(
                configuration.locale.getLanguage().equals("ru") ? R.string.default_map_source : R.string.alt_map_source));
        // indexOf gives -1 for a stored value that is not in the list, and Math.max turns that
        // into the first entry.
        mapSp.setSelection(Math.max(0, Arrays.asList(mapValues).indexOf(mapsource)));
        firstSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.settings_firstpage_lbls)));
        firstSp.setSelection(sharedPref.getInt("firstpage", 0));

        hdSw.setChecked(sharedPref.getBoolean("map_hd_mode", false));
        // Default order: the saved preference, then the caller's intent extra, then false.
        clusterStart = sharedPref.getBoolean("map_cluster_toggle", getIntent().getBooleanExtra("map_cluster_toggle", false));
        clusterSw.setChecked(clusterStart);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // With no saved choice, the switch follows this device's isTablet resource.
        tabletSw.setChecked(sharedPref.getBoolean("show_as_tablet", isTablet));
        // The default interval is kept as a string resource and parsed here.
        intervalEt.setText(String.valueOf(sharedPref.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)))));
        serverEt.setText(sharedPref.getString("server", getString(R.string.newhost)));

        // A Spinner reports its initial selection once after layout; that position equals
        // language, so the check below stops a save-and-recreate loop.
        langSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // a new language is applied at once by recreating the screen in it
                if (position != language) {
                    // Saving must come first: recreate reruns onCreate, which reads the language
                    // and every other field back from the preferences, so unsaved edits and the
                    // new language would otherwise be lost.
                    saveSettings();
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("language", langSp.getSelectedItemPosition());
        // The selected position indexes mapValues, which relies on the label and value arrays
        // having the same order.
        editor.putString("map_source", mapValues[mapSp.getSelectedItemPosition()]);
        editor.putBoolean("map_hd_mode", hdSw.isChecked());
        // written only when changed, so the map's default by device count stays until then
        if (clusterSw.isChecked() != clusterStart) editor.putBoolean("map_cluster_toggle", clusterSw.isChecked());
        editor.putInt("firstpage", firstSp.getSelectedItemPosition());
        editor.putBoolean("show_as_tablet", tabletSw.isChecked());
        try {
            // Blank, non-numeric or non-positive text keeps the previous value: "45" stores 45,
            // while "0" or "abc" writes nothing.
            int interval = Integer.parseInt(intervalEt.getText().toString().trim());
            if (interval > 0) editor.putInt("upd_interval", interval);
        } catch (NumberFormatException e) {
        }
        String server = serverEt.getText().toString().trim();
        // An empty field removes the key, so readers fall back to R.string.newhost.
        if (server.isEmpty()) editor.remove("server");
        else editor.putString("server", server);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next screen already reads the new values.
        editor.apply();
    }

    private void backAction() {
        saveSettings();
        // The source extra is true when opened from the list; a missing or false extra returns to
        // the login screen.
        startActivity(new Intent(this, getIntent().getBooleanExtra("source", false)
                ? NewSolteTixActivity.class : loginActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backAction();
    }
}
