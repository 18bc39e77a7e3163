// Stand-in for the FH camera SDK's Album (com.fh.lib.Album), which cannot be had: one picture or
// video file of the local album, as RxAlbumDialog fills and reads it.
package com.fh.lib;

import android.widget.ImageView;

import java.util.Date;

public class Album implements Cloneable {
    public boolean selected = false;
    public ImageView image_view;
    private String path;
    private boolean image;
    private long size;
    private Date date;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
