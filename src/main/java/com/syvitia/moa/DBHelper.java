/*
 * Creates the app's local SQLite database with two tables: domain, which holds server addresses,
 * and userinfo, which holds remembered users with their password and an autoflag, each row keyed
 * by an integer id.
 */
package com.syvitia.moa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库: domain保存服务器地址, userinfo保存记住的用户
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DBHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists domain(id integer primary key, domainurl varchar(100))");
		// Tests insert rows by position as (id, userid, userpwd, autoflag), so the column order
		// here must stay as it is.
		db.execSQL("create table if not exists userinfo(id integer primary key, userid varchar(50), userpwd varchar(50), autoflag varchar(10))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
