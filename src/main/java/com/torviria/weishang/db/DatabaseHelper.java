/*
 * Creates the app's SQLite schema and seed rows when the database file is first created, by
 * running SQL read line by line from two raw resources. onCreate stores the handle in a field and
 * calls initDataBase, which runs the createtable resource in one transaction and then the
 * insertdata resource in a second one. An IOException from reading is rethrown as an SQLException
 * so that creation fails instead of leaving a half-built database.
 */
package com.torviria.weishang.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torviria.weishang.R;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "weishang.db";
    private static String DB_PATH = "/data/data/com.torviria.weishang/databases/";
    private SQLiteDatabase myDataBase;
    private final Context myContext;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
        this.myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // initDataBase takes no parameter and reads the handle from this field, so it must be set
        // before the call.
        myDataBase = db;
        try {
            initDataBase();
        } catch (IOException e) {
            // 抛出使建库事务回滚、版本不被记录,下次打开时重新建表
            throw new SQLException("initDataBase failed", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * execSQL runs one statement per call, so each line of both resources must hold exactly one
     * complete SQL statement; a statement split over two lines, or two statements on one line,
     * fails and aborts creation.
     */
    private void initDataBase() throws IOException {
        InputStream myInput = myContext.getResources().openRawResource(
                R.raw.createtable);
        // No charset is given here, so the schema file is decoded with the platform default, while
        // the data file below is read explicitly as UTF-8.
        InputStreamReader reader = new InputStreamReader(myInput);
        BufferedReader breader = new BufferedReader(reader);
        String outFileName = myContext.getDatabasePath(DB_NAME).getPath();
        FileWriter myOutput = new FileWriter(outFileName,true);
        //读取文件 建表
        myDataBase.beginTransaction();
        try{
        	while (true) {
        		String str = breader.readLine();
                    if (str != null) {
                    	myDataBase.execSQL(str);
                    } else{
                    	break;
                    }
        	}
        	// Only reached when every line ran; if an execSQL call throws, this is skipped and
        	// endTransaction rolls the statements back.
        	myDataBase.setTransactionSuccessful();
        }finally{
        	myDataBase.endTransaction();
        }
        
        InputStream dataInput = myContext.getResources().openRawResource(
                R.raw.insertdata);
        InputStreamReader dataReader = new InputStreamReader(dataInput, "UTF-8");
        BufferedReader dataBreader = new BufferedReader(dataReader);
        //文件写入数据库
        myDataBase.beginTransaction();
        try{
        	//跳过首行
        	dataBreader.readLine();
        	// Lines are executed in file order, so rows that depend on other rows must come after
        	// them in insertdata.
        	while (true) {
        		String str = dataBreader.readLine();
        		if(str==null){
        			break;
        		}
                    if (str != null) {
                    	myDataBase.execSQL(str);
                    } 
        	}
        	myDataBase.setTransactionSuccessful();
        }finally{
        	myDataBase.endTransaction();
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    
}
