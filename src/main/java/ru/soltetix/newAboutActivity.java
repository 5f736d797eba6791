package ru.soltetix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.soltetix.utils.LanguageSelector;

public class newAboutActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // Same locale choice as the sign-up screen: the stored language index into locale_list, or
        // one derived from the system language.
        configuration.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sPref.getInt("language",
                (new LanguageSelector(this)).matchLangLocale(configuration.locale.getLanguage()))]);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.new_about);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvv = findViewById(R.id.na_ver);
        String curVer = "";
        try{
            // If the package lookup fails, the version stays empty and the label just gains a
            // trailing space.
            curVer = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        }catch (Exception e){
        }
        tvv.setText(tvv.getText()+" "+curVer);
        tvv = findViewById(R.id.na_curlog);
        // The login line appears only when the from_main extra is true and a non-empty login is
        // stored.
        if(getIntent().getBooleanExtra("from_main", false)){
            String ul = sPref.getString("user_login", "");
            if(!ul.equals("")){
                tvv.setVisibility(View.VISIBLE);
                tvv.setText(tvv.getText()+" "+ul);
            }
        }
        tvv = findViewById(R.id.na_copyright_tv);
        // The year comes from the device clock and is substituted into the na_year format string.
        String s = new SimpleDateFormat("yyyy").format(new Date());
        tvv.setText(getString(R.string.na_year, s));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen; super is still called afterwards for every item.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void gotoUserAgree(View view) {
        Intent i = new Intent(this, newUserAgreementActivity.class);
        startActivity(i);
    }

    public void gotoYaTerms(View view) {
        // Opens a fixed external terms page in whichever app handles the view intent.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.yandex.ru/maps_termsofuse/"));
        startActivity(i);
    }
}
