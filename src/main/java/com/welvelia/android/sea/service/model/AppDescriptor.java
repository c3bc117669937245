/*
 * Describes an application entry that parse builds from a comma-separated line and toCsvLine
 * writes back, with an icon decoded from the icon path. parse picks the field layout by field
 * count: ten fields give the full layout, and seven give a short one with a fixed version and
 * size. Any other count reads only the first five fields. Empty fields become null, and an empty
 * rank becomes 0. Descriptors are ordered by rank through compareTo, which delegates to
 * compareRank.
 */
package com.welvelia.android.sea.service.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application descriptor read from and written to a CSV line.
 * 
 */
public class AppDescriptor implements Comparable {
	
	private static final Logger LOG = LoggerFactory.getLogger(AppDescriptor.class);

    protected String id = null;
    protected String name = null;
    protected String version = null;
    protected String size = null;
    protected String date = null;
    protected String provider = null;
    protected String url = null;
    protected String iconPath = null;
    /**
     * Decoded icon; toCsvLine does not write it and stores only iconPath.
     */
    protected Drawable icon = null;
    protected String description = null;
    protected String screenshots = null;
    protected int rank = 0;
    
    public AppDescriptor(String id, String name, String version, String size, Drawable icon, String iconPath, String date, String provider, int rank, String description, String screenshots, String url) {
    	this.id = id;
    	this.name = name;
    	this.version = version;
    	this.size = size;
    	this.date = date;
    	this.provider = provider;
    	this.icon = icon;
    	this.iconPath = iconPath;
    	this.rank = rank;
    	this.description = description;
    	this.screenshots = screenshots;
    	this.url = url;
    }
    
    public static AppDescriptor parse(Context ctx, String csvLine) {
    	AppDescriptor app;
        // The limit of 10 keeps trailing empty fields and leaves any further commas inside the
        // last field: "a,b,1,2,p,d,v,3,x,s1,s2" gives ten fields, with recs[9] equal to "s1,s2".
        String[] recs = csvLine.split(",", 10);
        if (recs.length == 10) {
            // The raw path is passed even when empty, and loadBitmapDrawable returns null for it;
            // a non-numeric rank makes Integer.parseInt throw NumberFormatException.
            BitmapDrawable icon = loadBitmapDrawable(ctx, recs[4]);
            // full desc
            app = new AppDescriptor(
                (recs[0].length() == 0) ? (null) : (recs[0]),
                (recs[1].length() == 0) ? (null) : (recs[1]),
                (recs[2].length() == 0) ? (null) : (recs[2]),
                (recs[3].length() == 0) ? (null) : (recs[3]),
                icon,
                (recs[4].length() == 0) ? (null) : (recs[4]),
                (recs[5].length() == 0) ? (null) : (recs[5]),
                (recs[6].length() == 0) ? (null) : (recs[6]),
                (recs[7].length() == 0) ? (0) : (Integer.parseInt(recs[7])),
                (recs[8].length() == 0) ? (null) : (recs[8]),
                (recs[9].length() == 0) ? (null) : (recs[9]),
                null);
        } else if (recs.length == 7) {
            // The short layout's order is id, name, iconPath, date, rank, description,
            // screenshots; version and size get fixed values, and provider stays null.
            BitmapDrawable icon = loadBitmapDrawable(ctx, recs[2]);
            // short desc
            app = new AppDescriptor(
                (recs[0].length() == 0) ? (null) : (recs[0]),
                (recs[1].length() == 0) ? (null) : (recs[1]),
                "0.0.0",
                "NA",
                icon,
                (recs[2].length() == 0) ? (null) : (recs[2]),
                (recs[3].length() == 0) ? (null) : (recs[3]),
                null,
                (recs[4].length() == 0) ? (0) : (Integer.parseInt(recs[4])),
                (recs[5].length() == 0) ? (null) : (recs[5]),
                (recs[6].length() == 0) ? (null) : (recs[6]),
                null);
        } else {
            // Any other count reads indexes 0 to 4 in the short layout's order and leaves
            // description and screenshots null.
            BitmapDrawable icon = loadBitmapDrawable(ctx, recs[2]);
            // otherwise
            app = new AppDescriptor(
                (recs[0].length() == 0) ? (null) : (recs[0]),
                (recs[1].length() == 0) ? (null) : (recs[1]),
                "0.0.0",
                "NA",
                icon,
                (recs[2].length() == 0) ? (null) : (recs[2]),
                (recs[3].length() == 0) ? (null) : (recs[3]),
                null,
                (recs[4].length() == 0) ? (0) : (Integer.parseInt(recs[4])),
                null,
                null,
                null);
        }
        // url is null in every branch, since no layout carries it.
        return app;
    }

    /**
     * Decodes the file at path with the context's resources; returns null for a null or empty
     * path, or when decoding runs out of memory.
     */
    public static BitmapDrawable loadBitmapDrawable(Context ctx, String path) {
        BitmapDrawable icon = null;
        try {
            if (path != null) {
                if (!TextUtils.isEmpty(path)) {
                	Resources res = ctx.getResources();
                    icon = new BitmapDrawable(res, path);
                }
            }
        } catch(OutOfMemoryError oome) {
        }
        return icon;
    }

    public int compareRank(AppDescriptor right) {
        // A null argument sorts this descriptor first; otherwise the result is the rank
        // difference, so rank 3 against rank 5 gives -2.
        return (right == null) ? (-1) : (this.rank - right.rank);
    }
    
    public String getName() {
        return name;
    }

    public void setIcon(Drawable icon) {
    	this.icon = icon;
    }

    public String getUrl() {
        return url;
    }
    
    /**
     * Writes ten fields in the full layout's order so that parse reads the line back through its
     * ten-field branch; null fields become empty, and icon and url are not written.
     */
    public String toCsvLine() {
    	StringBuilder sb = new StringBuilder();
        if (id != null) sb.append(id);
        sb.append(",");
        if (name != null) sb.append(name);
        sb.append(",");
        if (version != null) sb.append(version);
        sb.append(",");
        if (size != null) sb.append(size);
        sb.append(",");
        if (iconPath != null) sb.append(iconPath);
        sb.append(",");
        if (date != null) sb.append(date);
        sb.append(",");
        if (provider != null) sb.append(provider);
        sb.append(",");
        sb.append(rank);
        sb.append(",");
        if (description != null) sb.append(description);
        sb.append(",");
        if (screenshots != null) sb.append(screenshots);
        return sb.toString();
    }
    
	@Override
	public int compareTo(Object right) {
		// The cast makes comparing with anything other than an AppDescriptor throw
		// ClassCastException.
		return compareRank((AppDescriptor) right);
	}

    @Override
    public String toString() {
    	return toCsvLine();
    }

}
