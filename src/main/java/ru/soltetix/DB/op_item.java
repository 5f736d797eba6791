package ru.soltetix.DB;

import android.os.Parcel;
import android.os.Parcelable;

//класс-элемент, служит для помещения в список настроек, с помощью которых пользователь
// настраивает избранные параметры. Данный класс поддерживает Parcelable, для возможности
// передачи при открытии фрагментов
public class op_item implements Parcelable {
    public String key; //имя настройки
    public String val; //выбранное пользователем значение

    //конструктор по умолчанию
    public op_item(){
        key="";
        val="";
    }

    //конструктор с инициализацией данными
    public op_item(String key, String val){
        this.key = key;
        this.val = val;
    }

    //для поддержки Parcelable конструктор
    public op_item(Parcel in){
        key = in.readString();
        val = in.readString();
    }

    //эта часть тоже нужна для Parcelable, записывает значения в Parcel
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(val);
    }

    //чтобы был, возвращает 0
    @Override
    public int describeContents() {
        return 0;
    }

    //здесь происходит восстановление объектов из Parcel и создание массивов
    public static final Parcelable.Creator<op_item> CREATOR = new Parcelable.Creator<op_item>() {

        @Override
        public op_item createFromParcel(Parcel source) {
            return new op_item(source);
        }

        @Override
        public op_item[] newArray(int size) {
            return new op_item[size];
        }
    };
}
