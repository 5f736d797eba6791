/*
 * Looks up a string in one of two string-array resources, for language names or for locale codes,
 * and returns its index.
 */
package ru.soltetix.utils;

import android.content.Context;

import java.util.Arrays;

import ru.soltetix.R;

public class LanguageSelector {
    Context context;
    public LanguageSelector(Context ctx){
        context = ctx;
    }
    /**
     * Returns 0 when the string is absent, which is the same as a match on the first entry, so
     * unknown values fall back to that entry.
     */
    public int matchLangName(String search) {
        String[] languages = context.getResources().getStringArray(R.array.set_language_list);
        if (Arrays.asList(languages).contains(search)) {
            return Arrays.asList(languages).indexOf(search);//достаем индекс, если нашли совпадающее значение
        } else{
            return 0;
        }
    }

    public int matchLangLocale(String search) {
        String[] languages = context.getResources().getStringArray(R.array.locale_list);
        if (Arrays.asList(languages).contains(search)) {
            return Arrays.asList(languages).indexOf(search);//достаем индекс, если нашли локаль совпадающую
        } else{
            return 0;
        }
    }
}
