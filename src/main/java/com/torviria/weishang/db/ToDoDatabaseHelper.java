/*
 * Reads product categories from sys_product_class and areas from sys_area, mapping each row into a
 * ProductType or CityInfo bean. The constructor only builds a DatabaseHelper for weishang.db
 * version 1, so the first open() is what creates and seeds the file. open() must run before any
 * query because it sets the shared mDb handle, and close() releases it. Categories form a tree
 * through parent_id: it is null for top-level rows and holds the parent's id otherwise.
 */
package com.torviria.weishang.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.ProductType;

import java.util.ArrayList;

public class ToDoDatabaseHelper {
    private static final String DATABASE_NAME = "weishang.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Null until open() runs, so calling a query or close() before open() throws a
     * NullPointerException.
     */
    private SQLiteDatabase mDb;
    private Context mContext;
    private DatabaseHelper databaseHelper;

    public ToDoDatabaseHelper(Context context) {
        mContext = context;
        databaseHelper = new DatabaseHelper(context, DATABASE_NAME, null,
                DATABASE_VERSION);
    }

    public void close() {
        mDb.close();
    }

    /**
     * getWritableDatabase can throw SQLiteException, for example when the file cannot be written;
     * the queries here only read, so a read-only handle is enough. If the readable open also
     * fails, that exception propagates to the caller.
     */
    public void open() throws SQLiteException {
        try {
            mDb = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            mDb = databaseHelper.getReadableDatabase();
        }
        
    }
      
	/**
     * 查询所有的类别分类
     */
    public ArrayList<ProductType> queryAllType() {
        // Returns every category at every level, with no filter and no ordering, so the list order
        // is whatever the table yields.
        ArrayList<ProductType> productTypes = new ArrayList<ProductType>();
        String[] columns = new String[] { "id", "product_class_name",
                "logo" };
        Cursor cursor = mDb.query("sys_product_class", columns, null,
                null, null, null, null);
        while (cursor.moveToNext()) {
            ProductType productType = new ProductType();
            productType.setId(cursor.getString(cursor
                    .getColumnIndex("id")));
            productType
                    .setProductClassName(cursor.getString(cursor
                            .getColumnIndex("product_class_name")));
            productType.setLogo(cursor.getString(cursor
                    .getColumnIndex("logo")));
            productTypes.add(productType);
        }
        return productTypes;
    }
    
    /**
     * 查询一级分类，并附带最多六个子分类名称
     */
    public ArrayList<ProductType> queryFristType() {
        // Builds only top-level categories, running one extra query per parent to collect its
        // child names into the detail text.
        ArrayList<ProductType> productTypes = new ArrayList<ProductType>();
        String[] columns = new String[] { "id", "product_class_name",
                "logo"};
        String where = "parent_id is null" ;
        Cursor cursor = mDb.query("sys_product_class", columns, where,
                null, null, null, null);
        while (cursor.moveToNext()) {
            ProductType productType = new ProductType();
            productType.setId(cursor.getString(cursor
                    .getColumnIndex("id")));
            productType
                    .setProductClassName(cursor.getString(cursor
                            .getColumnIndex("product_class_name")));
            productType.setLogo(cursor.getString(cursor
                    .getColumnIndex("logo")));
            
            String[] columnsEntry = new String[] { "product_class_name"};
            String whereEntry = "parent_id= ?";
            String[] wheresEntry = new String[]{productType.getId()};
            Cursor cursorEntry = mDb.query("sys_product_class", columnsEntry, whereEntry,
                    wheresEntry, null, null, null);
            // Stays null when the parent has no children, so callers see a null detail rather than
            // an empty string.
            String detial = null;
            int i = 0;
            while(cursorEntry.moveToNext()){
            	i++;
            	if(detial==null){
            		detial = cursorEntry.getString(cursorEntry
                            .getColumnIndex("product_class_name"));
            	}else{
            		detial += "," + cursorEntry.getString(cursorEntry
                            .getColumnIndex("product_class_name"));
            	}
            	// i counts names already appended, so the loop stops after the sixth one: children
            	// A through H give the detail "A,B,C,D,E,F".
            	if(i>5){
            		break;
            	}
            }
            cursorEntry.close();
            productType.setDetial(detial);
            productTypes.add(productType);
        }
        cursor.close();
        return productTypes;
    }
    
    public ArrayList<ProductType> queryLevelType(String id) {
        // With a null id this returns the top-level categories, otherwise the direct children of
        // id; both are sorted newest first by create_time, which is selected only for sorting and
        // not copied into the bean.
        ArrayList<ProductType> productTypes = new ArrayList<ProductType>();
        String[] columns = new String[] { "id", "product_class_name",
                "logo","create_time"};
        String where = null;
        Cursor cursor = null;
        if(id!=null){
           where = "parent_id =?";
           String[] wheres = new String[]{id};
           cursor = mDb.query("sys_product_class", columns, where,
                   wheres, null, null, "create_time desc");
        }else{
        	where = "parent_id is null" ;
        	cursor = mDb.query("sys_product_class", columns, where,
                   null, null, null, "create_time desc");
        }
        
        while (cursor.moveToNext()) {
            ProductType productType = new ProductType();
            productType.setId(cursor.getString(cursor
                    .getColumnIndex("id")));
            productType
                    .setProductClassName(cursor.getString(cursor
                            .getColumnIndex("product_class_name")));
            productType.setLogo(cursor.getString(cursor
                    .getColumnIndex("logo")));
            productTypes.add(productType);
        }
        return productTypes;
    }
    
    public ArrayList<ProductType> queryproductTypeById(String id) {
        // Matches on parent_id, so despite the name this returns the children of id, not the row
        // with that id; it is like queryLevelType but also fills parentId and applies no ordering.
        ArrayList<ProductType> productTypes = new ArrayList<ProductType>();
        String[] columns = new String[] { "id", "product_class_name",
                "logo","parent_id"};
        String where = null;
        Cursor cursor = null;
        if(id!=null){
           where = "parent_id =?";
           String[] wheres = new String[]{id};
           cursor = mDb.query("sys_product_class", columns, where,
                   wheres, null, null, null,null);
        }else{
        	where = "parent_id is null" ;
        	cursor = mDb.query("sys_product_class", columns, where,
                   null, null, null, null,null);
        }
        
        while (cursor.moveToNext()) {
            ProductType productType = new ProductType();
            productType.setId(cursor.getString(cursor
                    .getColumnIndex("id")));
            productType
                    .setProductClassName(cursor.getString(cursor
                            .getColumnIndex("product_class_name")));
            productType.setParentId(cursor.getString(cursor
                    .getColumnIndex("parent_id")));
            productType.setLogo(cursor.getString(cursor
                    .getColumnIndex("logo")));
            productTypes.add(productType);
        }
        return productTypes;
    }
    
    public ProductType getProductById(String id) {
        // Matches the row whose own id equals id and returns it, or null when no row matches.
        String[] columns = new String[] { "id", "product_class_name",
                "logo","parent_id"};
        String where = null;
        Cursor cursor = null;
        if(id!=null){
           where = "id =?";
           String[] wheres = new String[]{id};
           cursor = mDb.query("sys_product_class", columns, where,
                   wheres, null, null, null,null);
        }else{
        	where = "id is null" ;
        	cursor = mDb.query("sys_product_class", columns, where,
                   null, null, null, null,null);
        }
        ProductType productType = null;
        if(cursor!=null){
        	// Only the first matching row is used; moveToFirst is false on an empty result, which
        	// leaves productType null.
        	if(cursor.moveToFirst()){
        		productType = new ProductType();
                productType.setId(cursor.getString(cursor
                        .getColumnIndex("id")));
                productType
                .setProductClassName(cursor.getString(cursor
                        .getColumnIndex("product_class_name")));
                productType.setParentId(cursor.getString(cursor
                        .getColumnIndex("parent_id")));
                productType.setLogo(cursor.getString(cursor
                        .getColumnIndex("logo")));
        	}
        }else{
        	productType = null;
        }
        
        return productType;
    }
    
    /** 获取城市 */
	public ArrayList<CityInfo> queryCity() {
		// Returns every area sorted by its initial column, which is stored as the sort letter so
		// callers can group areas by letter.
		ArrayList<CityInfo> cityInfos = new ArrayList<CityInfo>();
        String[] columns = new String[] { "id", "area_name",
                "initial"};
        Cursor cursor = mDb.query("sys_area", columns, null,
                null, null, null, "initial");
        while (cursor.moveToNext()) {
            CityInfo cityInfo = new CityInfo();
            cityInfo.setId(cursor.getString(cursor
                    .getColumnIndex("id")));
            cityInfo
                    .setAreaName(cursor.getString(cursor
                            .getColumnIndex("area_name")));
            cityInfo.setSortLetters(cursor.getString(cursor
                    .getColumnIndex("initial")));
            cityInfos.add(cityInfo);
        }
		return cityInfos;
	}
	/**
	 * Finds areas whose name contains key anywhere: key "an" becomes the pattern "%an%". The
	 * pattern is passed as a bound argument, so quotes in key cannot break the SQL, but % and _
	 * inside key still act as LIKE wildcards.
	 */
	public ArrayList<CityInfo> queryCity(String key) {
		ArrayList<CityInfo> cityInfos = new ArrayList<CityInfo>();
        String[] columns = new String[] { "id", "area_name",
                "initial"};
        String where = "area_name like ?";
        // A null key is concatenated as the text "null", giving the pattern "%null%".
        String[] wheres = new String[] {"%"+key+"%"};
        Cursor cursor = mDb.query("sys_area", columns, where,
                wheres, null, null, "initial");
        while (cursor.moveToNext()) {
            CityInfo cityInfo = new CityInfo();
            cityInfo.setId(cursor.getString(cursor
                    .getColumnIndex("id")));
            cityInfo
                    .setAreaName(cursor.getString(cursor
                            .getColumnIndex("area_name")));
            cityInfo.setSortLetters(cursor.getString(cursor
                    .getColumnIndex("initial")));
            cityInfos.add(cityInfo);
        }
		return cityInfos;
	}
	
}
