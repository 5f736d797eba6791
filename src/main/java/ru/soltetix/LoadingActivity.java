/*
 * Splash screen that applies the saved interface language, shows the app version, then gets
 * location permission (and, below API 30, external storage permission too) before opening
 * loginActivity. onStart schedules the move straight away when everything is granted, or hands off
 * to requestPerms, which asks the system once. onRequestPermissionsResult records any refusal in
 * rejectperm and calls requestPerms again. That second call either shows showPermDialog or
 * schedules the move, so both granting and refusing end in loginActivity.
 */
package ru.soltetix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import ru.soltetix.utils.LanguageSelector;

public class LoadingActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    public static final int APP_PERMISSIONS_REQUEST = 100;
    Context context;
    /**
     * Set once a permission request has been made. Later calls to requestPerms then skip asking
     * and go on to the dialog or the move to login, instead of asking in a loop.
     */
    boolean requestextonce = false;
    boolean requeststonce = false;
    boolean requestloconce = false;
    /**
     * Becomes true when a permission result is empty or contains a denial; requestPerms then shows
     * the explanation dialog rather than moving on silently.
     */
    boolean rejectperm = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // The locale is rewritten before setContentView so that the inflated layout and later
        // getString calls use the chosen language.
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();

        String[] list = getResources().getStringArray(R.array.locale_list);

        // The stored "language" value is an index into locale_list; when none is stored,
        // LanguageSelector maps the device language to an index instead.
        final int language = sPref.getInt("language", new LanguageSelector(context).matchLangLocale(configuration.locale.getLanguage()));
        Locale locale = new Locale(list[language]);
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.loading);

        TextView logotxt = findViewById(R.id.logoText);
        String preview = getString(R.string.app_ver_num);
        String versionName = "";
        // If the package lookup throws, versionName stays empty and the version text is formatted
        // with an empty string.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        logotxt.setText(String.format(getString(R.string.app_ver), versionName));

    }

    @Override
    public void onStart() {
        super.onStart();

        // From API 30 the storage check is skipped and only location decides; below 30 both must
        // be granted before the direct path is taken.
        if(Build.VERSION.SDK_INT >= 30 ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED){

            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {


                // Holds the splash for 2000 ms, then finishes this activity so that Back from the
                // login screen does not return here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        Intent intent = new Intent(context, loginActivity.class);
                        context.startActivity(intent);
                    }
                }, 2000);

            }
            else
                requestPerms();

        }else
            requestPerms();

    }

    /**
     * Returns false when it has just asked the system, in which case onRequestPermissionsResult
     * calls back in; returns true once it has chosen the dialog or the delayed move. On API 30 and
     * above only location is requested; below 30 storage and location are requested together when
     * either is missing.
     */
    public boolean requestPerms(){

        //				 Проверяем и запрашиваем разрешения от пользователя для API 30 и выше
        if(Build.VERSION.SDK_INT >= 30){
            if(!requestextonce && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                requestextonce = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        APP_PERMISSIONS_REQUEST);
                return false;
            }
        }
        else //				 Проверяем и запрашиваем разрешения от пользователя для ниже 30
            if(!requestextonce && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){

                requestextonce = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                        APP_PERMISSIONS_REQUEST);
                return false;
            }

        if(rejectperm)
            showPermDialog();
        else {
            // Uses a shorter 1000 ms delay than onStart, since this path is reached after the
            // permission step.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Intent intent = new Intent(context, loginActivity.class);
                    context.startActivity(intent);
                }
            }, 1000);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case APP_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                boolean cancelrequest = false;
                // grantResults is empty when the request is cancelled, and any entry other than 0
                // (PERMISSION_GRANTED) counts as a refusal. Example: results {0, -1} for storage
                // and location set cancelrequest, and so rejectperm.
                if (grantResults.length == 0) cancelrequest= true;

                for (int res:grantResults){
                    if(res!=0){

                        cancelrequest = true;
                        break;
                    }

                }
                if(cancelrequest && !rejectperm)rejectperm=true;

                // requestextonce is already set, so this call does not ask again; it only decides
                // between the dialog and the move to login.
                requestPerms();
                return;
            }
        }
    }

    /**
     * The dialog cannot be dismissed by Back or by tapping outside. Its only button proceeds to
     * loginActivity, so a refusal is explained but does not block the app.
     */
    public void showPermDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.permission_explain));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();   //				Переход дальше - в LoginActivity

                Intent intent = new Intent(context, loginActivity.class);
                context.startActivity(intent);
                finish();

            }});

        builder.show();
    }
}
