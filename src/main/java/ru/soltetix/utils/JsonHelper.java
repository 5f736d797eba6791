package ru.soltetix.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import android.util.Log;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Статический класс для работы с json
 */
public final class JsonHelper {
    /**
     * One Gson shared by all calls. A Gson instance is thread-safe.
     */
    static final Gson _gson;

    static {
        // Pattern letter X (ISO zone, e.g. +03 or Z) is rejected by some runtimes with
        // IllegalArgumentException. In that case the pattern falls back to Z (RFC 822 zone, e.g.
        // +0300), so dates in the other zone form will not parse.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson;
        try {
            gson = gsonBuilder
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
                    .create();
        } catch (IllegalArgumentException ex) {
            // The same builder is reused here, and this setDateFormat replaces the earlier
            // pattern.
            gson = gsonBuilder
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();
        }
        _gson = gson;
    }

    /**
     * Конструктор закрыт от внешнего вызова
     */
    private JsonHelper() {
    }

    /**
     * Преобразует json в указанный класс
     *
     * @param <T> Тип данных в который производиться парсинг
     * @param json Строка с данными формата json
     * @param classOfT Тип данных в который производиться парсинг
     * @return Результат парсинга
     * @throws com.google.gson.JsonSyntaxException Исключение связанное с входными данными
     */
    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        // Empty input is rejected here. Gson itself would return null for an empty string, so
        // callers get an exception instead of null.
        if (json == null || json.isEmpty())
            throw new IllegalArgumentException("Строка json не может быть неопределенной или пустой");
        if (classOfT == null)
            throw new IllegalArgumentException("Параметр с информацией о типе класса не может быть null");
        return _gson.fromJson(json, classOfT);
    }

    /**
     * Преобразует json в указанный класс
     *
     * @param <T> Тип данных в который производиться парсинг
     * @param reader Объект считывающий данные для парсинга
     * @param classOfT Тип данных в который производиться парсинг
     * @return Результат парсинга. Может возвращаться <code>null</code> если <code>reader</code> пустой
     * @throws com.google.gson.JsonSyntaxException Исключение связанное с входными данными
     */
    public static <T> T fromJson(Reader reader, Class<T> classOfT) throws JsonSyntaxException {
        if (reader == null)
            throw new IllegalArgumentException("reader is null.");
        if (classOfT == null)
            throw new IllegalArgumentException("classOfT is null");
        // The reader is not closed here; the caller owns it.
        return _gson.fromJson(reader, classOfT);
    }

    /**
     * Преобразует json в указанный класс
     *
     * @param json Строка с данными формата json
     * @param type Тип данных в который производиться парсинг
     * @param <T> Тип данных в который производиться парсинг
     * @return Результат парсинга
     * @throws com.google.gson.JsonSyntaxException Исключение связанное с входными данными
     */
    public static <T> T fromJson(String json, Type type) throws JsonSyntaxException {
        // Use this overload for generic types such as lists built with TypeToken. The result is an
        // unchecked cast to T, so a wrong T fails only where the caller uses the value.
        if (json == null || json.isEmpty())
            throw new IllegalArgumentException("Строка json не может быть неопределенной или пустой");
        if (type == null)
            throw new IllegalArgumentException("Параметр с информацией о типе класса не может быть null");
        return _gson.fromJson(json, type);
    }

    /**
     * Преобразует объект <code>obj</code> в json соответсвующий типу этого объекта
     *
     * @param obj Объект для которого необходимо получить json строку. Если <code>obj</code> неопределенно, то получаем строку <code>"null"</code>
     * @return строка в формате json соответсвующая типу <code>obj</code> или строка <code>"null"</code> если <code>obj</code>
     * не определен.
     */
    public static String toJson(Object obj) {
        return _gson.toJson(obj);
    }

    /**
     * Заносит в предоставленный объект <code>buffer</code> строку с json строкой соответсвующей типу объекта <code>obj</code>
     *
     * @param obj    Объект для которого необходимо получить json строку. Если <code>obj</code> неопределенно, то записывается строка <code>"null"</code>
     * @param buffer Куда будет записываться строка с json строкой соответсвующей типу объекта <code>obj</code>
     */
    public static void toJson(Object obj, Appendable buffer) {
        // Gson wraps write errors from buffer in JsonIOException.
        _gson.toJson(obj, buffer);
    }

    /**
     * After a member of an object failed to parse, skips what is left of that object up to its
     * END_OBJECT, so the caller's endObject still matches. A failure here is only logged.
     */
    public static void skipRestOfObject(JsonReader reader) {
        try {
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NAME) reader.nextName();
                else reader.skipValue();
            }
        } catch (Exception e) {
            Log.d("JsonHelper", "skip rest of object with exc.: " + e.toString());
        }
    }
}
