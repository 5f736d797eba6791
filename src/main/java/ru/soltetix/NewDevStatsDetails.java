/*
 * Read-only screen that shows a device's settings as text, all taken from string extras of the
 * launching intent. After applying the saved language, onCreate picks one of three layouts by the
 * integer "type" extra and copies each named extra into its matching TextView. The toolbar is then
 * installed with an Up button, which onOptionsItemSelected treats as Back. Nothing is parsed or
 * checked: values appear exactly as the sender wrote them.
 */
package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import ru.soltetix.utils.LanguageSelector;

public class NewDevStatsDetails extends AppCompatActivity {

    /**
     * Log tag for the debug message written at the end of onCreate.
     */
    private static final String TAGd = "statdetact";
    public static Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();

        String[] list = getResources().getStringArray(R.array.locale_list);

        // Same language setup as the splash screen: the stored "language" index, or the device
        // language matched by LanguageSelector, picks an entry of locale_list. It runs before
        // setContentView so that the layout inflates in that language.
        final int language = sPref.getInt("language", new LanguageSelector(this).matchLangLocale(configuration.locale.getLanguage()));
        Locale locale = new Locale(list[language]);
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // The intent carries both the layout selector and every displayed value; this activity
        // reads nothing else.
        Intent intent = getIntent();

        // A missing "type" extra gives -1, which falls into the first branch, as does any value
        // below 12. Example: type 5 or -1 gives newstatsdetails; 13 or 20 gives
        // newmicrostatsdetails; 12, 14 to 19, or 21 and above give newv7statsdetails.
        int devver = (intent.getIntExtra("type", -1));
        if(devver<12) {

            // Each layout has its own view ids, so the lookups below must match the layout
            // inflated in this branch. Looking up an id absent from the current layout returns
            // null, and the following setText would throw.
            setContentView(R.layout.newstatsdetails);
            // Nineteen fields, each paired with one extra under a short key. t21 is looked up
            // among the others but filled last.
            TextView t1 = (TextView) findViewById(R.id.newsd_alwon);
            TextView t2 = (TextView) findViewById(R.id.newsd_emode);
            TextView t21 = (TextView) findViewById(R.id.newsd_agpse);
            TextView t3 = (TextView) findViewById(R.id.newsd_bbe);
            TextView t4 = (TextView) findViewById(R.id.newsd_smswtgr);
            TextView t5 = (TextView) findViewById(R.id.newsd_smswtbs);
            TextView t6 = (TextView) findViewById(R.id.newsd_acmt);
            TextView t7 = (TextView) findViewById(R.id.newsd_satsmt);
            TextView t8 = (TextView) findViewById(R.id.newsd_smsmode);
            TextView t9 = (TextView) findViewById(R.id.newsd_batn);
            TextView t10 = (TextView) findViewById(R.id.newsd_alan);
            TextView t11 = (TextView) findViewById(R.id.newsd_hjn);
            TextView t12 = (TextView) findViewById(R.id.newsd_epwm);
            TextView t13 = (TextView) findViewById(R.id.newsd_eiwm);
            TextView t14 = (TextView) findViewById(R.id.newsd_butwm);
            TextView t15 = (TextView) findViewById(R.id.newsd_accwm);
            TextView t16 = (TextView) findViewById(R.id.newsd_accn);
            TextView t17 = (TextView) findViewById(R.id.newsd_t1);
            TextView t18 = (TextView) findViewById(R.id.newsd_t2);


            // getStringExtra returns null for a key the sender did not put, and setText(null)
            // leaves that field empty, so absent values show as blanks rather than failing.
            t1.setText(intent.getStringExtra("alwon"));
            t2.setText(intent.getStringExtra("emode"));
            t3.setText(intent.getStringExtra("bbe"));
            t4.setText(intent.getStringExtra("smswtgr"));
            t5.setText(intent.getStringExtra("smswtbs"));
            t6.setText(intent.getStringExtra("acmt"));
            t7.setText(intent.getStringExtra("satsmt"));
            t8.setText(intent.getStringExtra("smsmode"));
            t9.setText(intent.getStringExtra("batn"));
            t10.setText(intent.getStringExtra("alan"));
            t11.setText(intent.getStringExtra("hjn"));
            t12.setText(intent.getStringExtra("epwm"));
            t13.setText(intent.getStringExtra("eiwm"));
            t14.setText(intent.getStringExtra("butwm"));
            t15.setText(intent.getStringExtra("accwm"));
            t16.setText(intent.getStringExtra("accn"));
            t17.setText(intent.getStringExtra("t1"));
            t18.setText(intent.getStringExtra("t2"));
            t21.setText(intent.getStringExtra("agpse"));
        }else
        if(intent.getIntExtra("type", -1) == 13 || intent.getIntExtra("type", -1) == 20){

            // Layout for types 13 and 20. Its extras all carry an "M" prefix, so a sender must use
            // those keys for anything to appear here.
            setContentView(R.layout.newmicrostatsdetails);

            // Nineteen views, from time zone through the second line time, matching the nineteen M
            // extras set below in the same order.
            TextView MT1 = (TextView) findViewById(R.id.newsdmtimezone);
            TextView MT2 = (TextView) findViewById(R.id.newsdmphone1);
            TextView MT3 = (TextView) findViewById(R.id.newsdmphone2);
            TextView MT4 = (TextView) findViewById(R.id.newsdmexpwon);
            TextView MT5 = (TextView) findViewById(R.id.newsdmexpwoff);
            TextView MT6 = (TextView) findViewById(R.id.newsdmmovestart);
            TextView MT7 = (TextView) findViewById(R.id.newsdmmovestop);
            TextView MT8 = (TextView) findViewById(R.id.newsdmevac);
            TextView MT9 = (TextView) findViewById(R.id.newsdmcalltime);
            TextView MT10 = (TextView) findViewById(R.id.newsdmtoutstart);
            TextView MT11 = (TextView) findViewById(R.id.newsdmtoutstop);
            TextView MT12 = (TextView) findViewById(R.id.newsdmapn);
            TextView MT13 = (TextView) findViewById(R.id.newsdmserverpr);
            TextView MT14 = (TextView) findViewById(R.id.newsdmserverport);
            TextView MT15 = (TextView) findViewById(R.id.newsdmgprsperiod);
            TextView MT16 = (TextView) findViewById(R.id.newsdmline1mode);
            TextView MT17 = (TextView) findViewById(R.id.newsdmline2mode);
            TextView MT18 = (TextView) findViewById(R.id.newsdmlinetime1);
            TextView MT19 = (TextView) findViewById(R.id.newsdmlinetime2);

            // Each MT view takes the extra on its own line; a missing key leaves that view blank,
            // as in the first branch.
            MT1.setText(intent.getStringExtra("Mtimezone"));
            MT2.setText(intent.getStringExtra("Mphonenum1"));
            MT3.setText(intent.getStringExtra("Mphonenum2"));
            MT4.setText(intent.getStringExtra("Mextpwon"));
            MT5.setText(intent.getStringExtra("Mextpwoff"));
            MT6.setText(intent.getStringExtra("Mstartmove"));
            MT7.setText(intent.getStringExtra("Mstopmove"));
            MT8.setText(intent.getStringExtra("Mevacuation"));
            MT9.setText(intent.getStringExtra("Mcalltime"));
            MT10.setText(intent.getStringExtra("Mtoutstarttime"));
            MT11.setText(intent.getStringExtra("Mtoutstoptime"));
            MT12.setText(intent.getStringExtra("Mapn"));
            MT13.setText(intent.getStringExtra("Mserveraddrprimary"));
            MT14.setText(intent.getStringExtra("Mserverport"));
            MT15.setText(intent.getStringExtra("Mperiodgprstime"));
            MT16.setText(intent.getStringExtra("Mline1mode"));
            MT17.setText(intent.getStringExtra("Mline2mode"));
            MT18.setText(intent.getStringExtra("Mlinetime1"));
            MT19.setText(intent.getStringExtra("Mlinetime2"));

        } else {

                // Layout used for type 12 and for anything above it that is not 13 or 20.
                setContentView(R.layout.newv7statsdetails);

                // This layout reuses the newsd_emode id from the first layout. It is filled from
                // the same "emode" extra at the end of this branch.
                TextView V7t2 = (TextView) findViewById(R.id.newsd_emode);
                // The remaining 35 views map one to one onto extras named "V7" followed by the
                // view id's suffix. For example, newsdv7_TimeZone takes "V7TimeZone".
                TextView V7t3 = (TextView) findViewById(R.id.newsdv7_WorkingModeText);
                TextView V7t4 = (TextView) findViewById(R.id.newsdv7_MonitoringMode);
                TextView V7t5 = (TextView) findViewById(R.id.newsdv7_GprsInterval);
                TextView V7t6 = (TextView) findViewById(R.id.newsdv7_TimeZone);
                TextView V7t7 = (TextView) findViewById(R.id.newsdv7_OperatorRtcCorrectMode);
                TextView V7t8 = (TextView) findViewById(R.id.newsdv7_RtcCorrectMode);
                TextView V7t9 = (TextView) findViewById(R.id.newsdv7_OperatorRtcCorrectInterval);
                TextView V7t10 = (TextView) findViewById(R.id.newsdv7_NaviRtcCorrectInterval);
                TextView V7t11 = (TextView) findViewById(R.id.newsdv7_MinTimeDiffToCorrect);
                TextView V7t12 = (TextView) findViewById(R.id.newsdv7_GsmForcedRestartIdleTime);
                TextView V7t13 = (TextView) findViewById(R.id.newsdv7_MaxCallAttempts);
                TextView V7t14 = (TextView) findViewById(R.id.newsdv7_DtmfOutgoingCallUsage);
                TextView V7t15 = (TextView) findViewById(R.id.newsdv7_MaxSmsAttepmts);
                TextView V7t16 = (TextView) findViewById(R.id.newsdv7_MaxTimeToSendSms);
                TextView V7t17 = (TextView) findViewById(R.id.newsdv7_ForwardUnknownIncomingSmsMode);
                TextView V7t18 = (TextView) findViewById(R.id.newsdv7_NotifyPhoneDeleted);
                TextView V7t19 = (TextView) findViewById(R.id.newsdv7_NotifyLowBattery);
                TextView V7t20 = (TextView) findViewById(R.id.newsdv7_MaxNaviSearchTimeForSms);
                TextView V7t21 = (TextView) findViewById(R.id.newsdv7_MaxNaviSearchTimeForOneTimeGprs);
                TextView V7t22 = (TextView) findViewById(R.id.newsdv7_HasBackupPowerSupplyInSleep);
                TextView V7t23 = (TextView) findViewById(R.id.newsdv7_UseAdditionalNaviCurvePoints);
                TextView V7t24 = (TextView) findViewById(R.id.newsdv7_PanicButtonTimeout);
                TextView V7t25 = (TextView) findViewById(R.id.newsdv7_PanicButtonPhone1Mode);
                TextView V7t26 = (TextView) findViewById(R.id.newsdv7_PanicButtonPhone2Mode);
                TextView V7t27 = (TextView) findViewById(R.id.newsdv7_PanicButtonGprsMode);
                TextView V7t28 = (TextView) findViewById(R.id.newsdv7_SmsNotifyForGprsFailMode);
                TextView V7t29 = (TextView) findViewById(R.id.newsdv7_NotifyBalance);
                TextView V7t30 = (TextView) findViewById(R.id.newsdv7_SmsLimitPerDay);
                TextView V7t31 = (TextView) findViewById(R.id.newsdv7_SmsFormat);
                TextView V7t32 = (TextView) findViewById(R.id.newsdv7_PanicButtonServiceMode);
                TextView V7t33 = (TextView) findViewById(R.id.newsdv7_ChangeSettingsNotifyMode);
                TextView V7t34 = (TextView) findViewById(R.id.newsdv7_TaskInfoOnline);
                TextView V7t35 = (TextView) findViewById(R.id.newsdv7_TaskInfoPhone);
                TextView V7t36 = (TextView) findViewById(R.id.newsdv7_TaskInfoSms);
                TextView V7t37 = (TextView) findViewById(R.id.newsdv7_TaskInfoGprs);


                // Values are shown verbatim, so any units or wording must already be in the
                // strings the sender puts.
                V7t3.setText(intent.getStringExtra("V7WorkingModeText"));
                V7t4.setText(intent.getStringExtra("V7MonitoringMode"));
                V7t5.setText(intent.getStringExtra("V7GprsInterval"));
                V7t6.setText(intent.getStringExtra("V7TimeZone"));
                V7t7.setText(intent.getStringExtra("V7OperatorRtcCorrectMode"));
                V7t8.setText(intent.getStringExtra("V7RtcCorrectMode"));
                V7t9.setText(intent.getStringExtra("V7OperatorRtcCorrectInterval"));
                V7t10.setText(intent.getStringExtra("V7NaviRtcCorrectInterval"));
                V7t11.setText(intent.getStringExtra("V7MinTimeDiffToCorrect"));
                V7t12.setText(intent.getStringExtra("V7GsmForcedRestartIdleTime"));
                V7t13.setText(intent.getStringExtra("V7MaxCallAttempts"));
                V7t14.setText(intent.getStringExtra("V7DtmfOutgoingCallUsage"));
                V7t15.setText(intent.getStringExtra("V7MaxSmsAttepmts"));
                V7t16.setText(intent.getStringExtra("V7MaxTimeToSendSms"));
                V7t17.setText(intent.getStringExtra("V7ForwardUnknownIncomingSmsMode"));
                V7t18.setText(intent.getStringExtra("V7NotifyPhoneDeleted"));
                V7t19.setText(intent.getStringExtra("V7NotifyLowBattery"));
                V7t20.setText(intent.getStringExtra("V7MaxNaviSearchTimeForSms"));
                V7t21.setText(intent.getStringExtra("V7MaxNaviSearchTimeForOneTimeGprs"));
                V7t22.setText(intent.getStringExtra("V7HasBackupPowerSupplyInSleep"));
                V7t23.setText(intent.getStringExtra("V7UseAdditionalNaviCurvePoints"));
                V7t24.setText(intent.getStringExtra("V7PanicButtonTimeout"));
                V7t25.setText(intent.getStringExtra("V7PanicButtonPhone1Mode"));
                V7t26.setText(intent.getStringExtra("V7PanicButtonPhone2Mode"));
                V7t27.setText(intent.getStringExtra("V7PanicButtonGprsMode"));
                V7t28.setText(intent.getStringExtra("V7SmsNotifyForGprsFailMode"));
                V7t29.setText(intent.getStringExtra("V7NotifyBalance"));
                V7t30.setText(intent.getStringExtra("V7SmsLimitPerDay"));
                V7t31.setText(intent.getStringExtra("V7SmsFormat"));
                V7t32.setText(intent.getStringExtra("V7PanicButtonServiceMode"));
                V7t33.setText(intent.getStringExtra("V7ChangeSettingsNotifyMode"));
                V7t34.setText(intent.getStringExtra("V7TaskInfoOnline"));
                V7t35.setText(intent.getStringExtra("V7TaskInfoPhone"));
                V7t36.setText(intent.getStringExtra("V7TaskInfoSms"));
                V7t37.setText(intent.getStringExtra("V7TaskInfoGprs"));



                // Filled from the same key that the first layout uses, so a sender supplies
                // "emode" the same way for either layout.
                V7t2.setText(intent.getStringExtra("emode"));

        }

        Log.d(TAGd, "on start");

        // The toolbar is looked up only after setContentView, so each of the three layouts must
        // contain a view with id toolbar. Otherwise getSupportActionBar returns null and the next
        // line throws.
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.newsd_title));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, the home one included, is afterwards passed on to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button

            case android.R.id.home:
                // The Up arrow behaves like Back, closing this screen and returning to whatever
                // launched it.
                super.onBackPressed();
            break;
        }

        return super.onOptionsItemSelected(item);
    }
}
