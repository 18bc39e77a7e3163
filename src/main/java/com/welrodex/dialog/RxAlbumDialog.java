/*
 * Shows the .jpg, .mp4 and .avi files found under the Air55 folder on external storage in a dialog
 * with a picture grid and a video grid, each four columns wide. Constructing the dialog shows it
 * at once. onCreate then scans the folder on a background thread into list and, on the UI thread,
 * splits it into snapshot_list for pictures and record_list for videos. Those two lists back both
 * the grid adapters and the full-screen ViewPager adapters. Tapping a grid cell swaps the single
 * container child for that tab's pager; delete acts on the album whose selected flag is set, and
 * share uses share_pic or share_rec, both of which taps and swipes keep in step with the visible
 * page. The video pager is only built when the video button is pressed, and a video page either
 * starts PlayerActivity or hands its path to mMsgCallback, depending on openType.
 */
package com.welrodex.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.twitter.Twitter;

import com.android.player.PlayerActivity;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.fh.lib.Album;
import com.fh.util.MsgCallback;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.welrodex.air55drone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RxAlbumDialog extends Dialog {

    private LinearLayout container;
    private Activity m_context;
    private View main_album;
    private LayoutInflater inflater;
    private View snapshot_view;
    private ViewPager snapshot_viewPage;
    private ImageView snapshot_share;
    private SnapshotViewPageAdapter snapshot_adapter;
    private View snapshot_gridview;
    private int task_num = 0;
    /**
     * Filled only by getFile on the scan thread and cleared at the start of each scan; the UI
     * reads the two lists below, never this one.
     */
    private ArrayList<Album> list = new ArrayList<Album>();//所有文件（包括图片和视频）

    /**
     * Picture albums, read directly by AlbumPicAdapter and SnapshotViewPageAdapter; at most one
     * has selected set, and that is the one the delete button removes.
     */
    private ArrayList<Album> snapshot_list = new ArrayList<Album>();
    /**
     * Video albums, read directly by RecordGridViewAdapter and RecordViewPageAdapter; selection
     * works as for snapshot_list.
     */
    private ArrayList<Album> record_list = new ArrayList<Album>();

    private List<String> mFileItems;
    /**
     * Root folder of the scan, rebuilt from the external storage directory by recSearch and
     * searchMp4.
     */
    private String path;
    /**
     * When it equals 1, a tapped video page sends its path through mMsgCallback; any other value,
     * including the default 0, starts PlayerActivity instead.
     */
    private int openType = 0;

    private Button Btnpic, Btnvideo;
    private GridView GridPic;
    private GridView GridVideo;
    /**
     * Called without a null check when openType is 1, so setMsgCallback must run before a video
     * page can be tapped in that mode.
     */
    private MsgCallback mMsgCallback;
    private TextView snapshot_pageNum;
    private TextView record_pageNum;

    private View record_gridview;
    private View record_view;

    private ViewPager record_viewPage;
    private RecordViewPageAdapter record_adpter;
    private RecordGridViewAdapter recordGridViewAdapter;

    private ImageView recore_share;
    /**
     * Set by the share buttons just before showShare, which uses it to pick between share_rec and
     * share_pic.
     */
    private boolean isRecord;
    /**
     * Path of the last picture chosen by a tap or swipe; it stays "" until one is chosen.
     */
    private String share_pic = "";
    private String share_rec = "";

    private AlbumPicAdapter albumPicAdapter;

    /**
     * Dialog.show() runs onCreate the first time the dialog is shown, so the scan and the view
     * setup begin inside this constructor.
     */
    public RxAlbumDialog(Activity context) {
        super(context, R.style.Dialog);
        setTitle("");
        m_context = context;
        System.out.println("初始化对话框");
        inflater = (LayoutInflater) m_context.getSystemService(m_context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it becomes the content view only in main_album_show.
        main_album = inflater.inflate(R.layout.dialog_album, null, false);
        show();

    }

    //多线程对子控件初始化

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent before setup; the "progress" broadcast at the end of onCreate follows the view
        // building, not the scan, since the scan runs on its own thread.
        m_context.sendBroadcast(new Intent("progress1"));
        container = (LinearLayout) findViewById(R.id.container);
        System.out.println("创建对话框");
        // Clearing all three lists first means a repeat run of onCreate starts from empty lists
        // and does not duplicate entries.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                list.clear();
                snapshot_list.clear();
                record_list.clear();

                // The boolean result is ignored; when storage is not mounted, list stays empty, so
                // both grids end up empty.
                recSearch();
                //将标识可以用于拍照和录视频的文件区分开来
                // They are gathered here and handed to the adapters' lists on the UI thread.
                final ArrayList<Album> pictures = new ArrayList<Album>();
                final ArrayList<Album> videos = new ArrayList<Album>();

                // Each album goes to exactly one side: getImage true means a .jpg, false means
                // .mp4 or .avi. An album whose clone throws is logged and appears in neither list.
                for (Album item:list){
                    if (item.getImage())
                    {
                        try {
                            Album new_item=(Album)item.clone();
                            pictures.add(new_item);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        try {
                            Album new_item=(Album)item.clone();
                            videos.add(new_item);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Appending on the UI thread keeps the lists the adapters read from changing
                // during a layout pass; only the picture grid is told to refresh here.
                m_context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snapshot_list.addAll(pictures);
                        record_list.addAll(videos);
                        albumPicAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        // The scan runs off the UI thread because getFile decodes a thumbnail for every matching
        // file.
        Thread search_thread = new Thread(r);
        search_thread.start();
        // Runs right after the thread starts, so the picture grid first shows empty and fills once
        // the UI-thread runnable appends the pictures.
        main_album_show();
        m_context.sendBroadcast(new Intent("progress"));
    }


    @SuppressLint("NewApi")
    private void main_album_show() {

        setContentView(main_album);
        // Looked up again now that main_album is the content view.
        container = (LinearLayout) findViewById(R.id.container);
        System.out.println(Thread.currentThread() + "dialog========");
        //图片浏览页面
        init_snapshot_view();
        Btnpic = (Button) findViewById(R.id.btn_picture);
        //添加数据适配器
        albumPicAdapter = new AlbumPicAdapter(m_context);
        GridPic = new GridView(m_context);
        GridPic.setNumColumns(4);
        GridPic.setVerticalSpacing(40);
        GridPic.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // A blank view 40 pixels high sits above the grid as a top gap; every place that shows a
        // grid again adds the same spacer first.
        View vv = new View(m_context);
        container.removeAllViews();
        container.addView(vv, LinearLayout.LayoutParams.MATCH_PARENT, 40);
        container.addView(GridPic);
        GridPic.setAdapter(albumPicAdapter);

        // A grid tap makes the tapped picture the only selected one; swiping to another page
        // moves the selection there, so the delete button acts on the picture shown.
        GridPic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.e("log", "onItemClick: " + position);
                // The tag is the ImageView that AlbumPicAdapter.getView stores on each cell.
                ImageView mIcon = (ImageView) view.getTag();
                mIcon.setPadding(5, 5, 5, 5);
                (snapshot_list.get(position)).selected = true;
                for (int i = 0; i < snapshot_list.size(); i++) {
                    if (i != position) {
                        (snapshot_list.get(i)).selected = false;
                    }
                }
                System.out.println("图片点击事件的位置" + position);
                // The label is 1-based, so position 2 in a list of 5 reads "3/5".
                snapshot_pageNum.setText(position + 1 + "/" + snapshot_list.size());
                // The label, share_pic and the selection are set here rather than left to
                // onPageSelected, which the pager does not call when the tapped item is already
                // its current one (position 0 on a fresh adapter).
                share_pic = snapshot_list.get(position).getPath();
                // A fresh adapter makes the pager build its pages from snapshot_list as it is now,
                // after any deletions.
                snapshot_adapter = new SnapshotViewPageAdapter();
                snapshot_viewPage.setAdapter(snapshot_adapter);
                snapshot_adapter.notifyDataSetChanged();
                snapshot_viewPage.setCurrentItem(position);
                // The container holds one screen at a time, so the grid is removed before the
                // pager page is added.
                container.removeAllViews();
                container.addView(snapshot_view);

                albumPicAdapter.notifyDataSetChanged();
                snapshot_adapter.notifyDataSetChanged();
            }
        });


        //录像的GridView
        recordGridViewAdapter = new RecordGridViewAdapter(m_context);
        GridVideo = new GridView(m_context);
        GridVideo.setNumColumns(4);
        GridVideo.setVerticalSpacing(40);
        GridVideo.setSelector(new ColorDrawable(Color.TRANSPARENT));
        GridVideo.setAdapter(recordGridViewAdapter);
        GridVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("log", "onItemClick: " + position);
                // Same single-selection pattern as the picture grid, over record_list.
                ImageView mIcon = (ImageView) view.getTag();
                mIcon.setPadding(5, 5, 5, 5);
                (record_list.get(position)).selected = true;
                share_rec = record_list.get(position).getPath();//分享的录像的路径
                System.out.println("====" + share_rec);
                for (int i = 0; i < record_list.size(); i++) {
                    if (i != position) {
                        (record_list.get(i)).selected = false;
                    }
                }
                record_pageNum.setText(position + 1 + "/" + record_list.size());
                // record_adpter exists only after init_record_view has run; the video grid is only
                // ever shown through the video button or the video pager, so that has always
                // happened before this tap.
                record_adpter.notifyDataSetChanged();
                container.removeAllViews();
                container.addView(record_view);
                // The adapter is not replaced here; its POSITION_NONE answer makes the notify
                // calls rebuild the pages from record_list.
                record_viewPage.setCurrentItem(position);
                recordGridViewAdapter.notifyDataSetChanged();
                record_adpter.notifyDataSetChanged();
            }
        });

        Btnpic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both colours carry alpha 0xCC; grey marks the active tab and black the inactive
                // one.
                Btnpic.setBackgroundColor(0xCC9E9E9E);
                Btnvideo.setBackgroundColor(0xCC000000);
                container.removeAllViews();
                View vv = new View(m_context);
                container.addView(vv, LinearLayout.LayoutParams.MATCH_PARENT, 40);
                container.addView(GridPic);
                snapshot_viewPage.clearDisappearingChildren();
                snapshot_viewPage.destroyDrawingCache();
            }
        });
        // Assigned after Btnpic's listener is attached; that listener reads Btnvideo only when
        // clicked, by which time this line has run.
        Btnvideo = (Button) findViewById(R.id.btn_video);
        Btnvideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 录像添加

                Btnpic.setBackgroundColor(0xCC000000);
                Btnvideo.setBackgroundColor(0xCC9E9E9E);

                // Each press inflates a new record view and pager, so the video pages are rebuilt
                // from the current record_list; the selected flags live on the albums and survive
                // the rebuild.
                init_record_view();
                View vv = new View(m_context);
                container.removeAllViews();
                container.addView(vv, LinearLayout.LayoutParams.MATCH_PARENT, 40);
                container.addView(GridVideo);
            }
        });
    }

    //点击图片进入初始化的页面
    private void init_snapshot_view() {
        // Called once per main_album_show; later grid taps replace only the adapter, not this
        // view.
        snapshot_view = ((LayoutInflater) m_context.getSystemService(
                m_context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.snapshot_view, null);
        snapshot_viewPage = (ViewPager) snapshot_view.findViewById(R.id.snapshot_viewPager);
        snapshot_share = (ImageView) snapshot_view.findViewById(R.id.share_photo);
        snapshot_adapter = new SnapshotViewPageAdapter();
        snapshot_viewPage.setAdapter(snapshot_adapter);

        snapshot_adapter.notifyDataSetChanged();
        snapshot_pageNum = (TextView) snapshot_view.findViewById(R.id.image_number);
        // Swiping keeps the page label, share_pic and the selected item in step with the visible
        // picture.
        snapshot_viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.e("log", "select: " + position);
                snapshot_pageNum.setText((position + 1) + "/" + snapshot_list.size());
                // Relies on the pager's page count matching snapshot_list.size(), which holds
                // because getCount reads the same list.
                share_pic = snapshot_list.get(position).getPath();
                for (int i = 0; i < snapshot_list.size(); i++) {
                    // Leaves exactly the shown page selected, so the delete button then removes
                    // the picture on screen.
                    snapshot_list.get(i).selected = i == position;
                }
                System.out.println("====" + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //返回缩略图列表
        ImageView back = (ImageView) snapshot_view.findViewById(R.id.back);
        // Shows the grid again; the selected flag and share_pic keep the last picture viewed.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View vv = new View(m_context);
                container.removeAllViews();
                container.addView(vv, LinearLayout.LayoutParams.MATCH_PARENT, 40);
                container.addView(GridPic);
                snapshot_viewPage.clearDisappearingChildren();
                snapshot_viewPage.destroyDrawingCache();
                snapshot_adapter.notifyDataSetChanged();

            }
        });

        ImageView delete = (ImageView) snapshot_view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the first selected album gets a confirmation dialog, because of the break;
                // the index i is passed to DeleteDialog and comes back as value.
                for (int i = 0; i < snapshot_list.size(); i++) {
                    Album item = snapshot_list.get(i);
                    System.out.println("点击删除的位置前" + i);
                    if (item.selected) {
                        DeleteDialog deleteDialog = new DeleteDialog(m_context, new DeleteDialog.DeleteDialogListener() {
                            @Override
                            public void on_delete_dialog_listener(boolean state, int value) {
                                // Nothing is removed unless state is true, and then the view goes
                                // back to the grid before the list changes.
                                if (state) {
                                    //删除之后，回到缩略图的界面
                                    View vv = new View(m_context);
                                    container.removeAllViews();
                                    container.addView(vv, LinearLayout.LayoutParams.MATCH_PARENT, 40);
                                    container.addView(GridPic);
                                    snapshot_viewPage.clearDisappearingChildren();
                                    snapshot_viewPage.destroyDrawingCache();
                                    Album item = snapshot_list.get(value);
                                    File file = new File(item.getPath());
                                    // A file already missing on disk is skipped, but its entry is
                                    // still removed from the list below.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    System.out.println("点击删除的位置" + value);
                                    // value is an int, so this is the remove-by-index overload;
                                    // e.g. value 1 in [a, b, c] leaves [a, c].
                                    snapshot_list.remove(value);
                                    albumPicAdapter.notifyDataSetChanged();
                                    snapshot_adapter.notifyDataSetChanged();
                                }
                            }
                        }, i, false);
                        deleteDialog.show();
                        break;
                    }
                }

                albumPicAdapter.notifyDataSetChanged();
            }
        });


        snapshot_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Shares share_pic, the last picture chosen, which is not necessarily the one
                    // still selected after a deletion.
                    isRecord = false;
                    showShare();
            }
        });
    }

    //点击视频进入初始化的页面
    private void init_record_view() {
        // Rebuilt on each video button press, so record_pageNum, record_viewPage and recore_share
        // always refer to the newest inflated view.
        record_view = ((LayoutInflater) m_context.getSystemService(
                m_context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_view, null);
        record_viewPage = (ViewPager) record_view.findViewById(R.id.recordViewPager);
        recore_share = (ImageView) record_view.findViewById(R.id.share_recod);
        record_adpter = new RecordViewPageAdapter();
        record_viewPage.setAdapter(record_adpter);
        record_adpter.notifyDataSetChanged();
        record_pageNum = (TextView) record_view.findViewById(R.id.image_number);
        record_viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps share_rec, the 1-based label and the single selected flag in step with the
                // visible video page.
                share_rec = record_list.get(position).getPath();
                System.out.println("++++record" + share_rec);
                record_pageNum.setText((position + 1) + "/" + record_list.size());
                for (int i = 0; i < record_list.size(); i++) {
                    record_list.get(i).selected = i == position;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //返回录像列表
        ImageView back = (ImageView) record_view.findViewById(R.id.back);
        // Restores the video grid in place of the pager, with the same 40-pixel spacer used by
        // every grid view.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View vv = new View(m_context);
                container.removeAllViews();
                container.addView(vv, LinearLayout.LayoutParams.MATCH_PARENT, 40);
                container.addView(GridVideo);
                record_viewPage.clearDisappearingChildren();
                record_viewPage.destroyDrawingCache();
                record_adpter.notifyDataSetChanged();
            }
        });
        ImageView delete = (ImageView) record_view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the picture delete: only the first selected video is offered for
                // deletion, and its index returns as value.
                for (int i = 0; i < record_list.size(); i++) {
                    Album item = record_list.get(i);
                    if (item.selected) {
                        DeleteDialog deleteDialog = new DeleteDialog(m_context, new DeleteDialog.DeleteDialogListener() {
                            @Override
                            public void on_delete_dialog_listener(boolean state, int value) {
                                if (state) {
                                    //删除之后，回到缩略图的界面
                                    View vv = new View(m_context);
                                    container.removeAllViews();
                                    container.addView(vv, LinearLayout.LayoutParams.MATCH_PARENT, 40);
                                    container.addView(GridVideo);
                                    record_viewPage.clearDisappearingChildren();
                                    record_viewPage.destroyDrawingCache();
                                    Album item = record_list.get(value);
                                    File file = new File(item.getPath());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    // remove(int) drops the entry by index; both the grid and the
                                    // pager then rebuild from the shorter list.
                                    record_list.remove(value);
                                    recordGridViewAdapter.notifyDataSetChanged();
                                    record_adpter.notifyDataSetChanged();
                                }
                            }
                        }, i, true);
                        deleteDialog.show();
                        break;
                    }
                }

                recordGridViewAdapter.notifyDataSetChanged();
            }
        });

        recore_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Makes showShare send share_rec as a file path and leave the image path empty.
                isRecord = true;
                System.out.println("分享的视频的路径" + share_rec);
                showShare();
            }

        });

    }



    /**
     * Reads share_rec as a raw H.264 stream and wraps that single track in an MP4 written to
     * FHVideo under the same base name, but only when the file exists and its path contains
     * ".mp4".
     */
    private void changeToMp4() {

        try {
            File file = new File(share_rec);
            String fileName = getFileName(file);
            System.out.println("fileName" + fileName);
            if (file.exists() && share_rec.contains(".mp4")) {
                H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(share_rec));
                Movie movie = new Movie();
                movie.addTrack(h264Track);
                Container container = new DefaultMp4Builder().build(movie);
                FileChannel fc = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/FHVideo/" + fileName + ".mp4")).getChannel();
                container.writeContainer(fc);
                fc.close();
            }

            // share_rec is pointed at the FHVideo copy whether or not a copy was written above; an
            // IOException skips this line and leaves share_rec unchanged.
            share_rec = Environment.getExternalStorageDirectory() + "/FHVideo/" + fileName + ".mp4";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void changtToH264(String filename) {
        try {
            Mp4TrackImpl mp4Track = new Mp4TrackImpl("", new TrackBox(), new IsoFile(filename));
            Movie movie = new Movie();
            movie.addTrack(mp4Track);

            DefaultMp4Builder defaultMp4Builder = new DefaultMp4Builder();
            defaultMp4Builder.build(movie);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the name up to its last dot, e.g. "clip.h264.mp4" gives "clip.h264"; the name must
     * contain a dot, since substring with an end index of -1 throws.
     */
    private String getFileName(File file) {

        String name = file.getName();
        int index = name.lastIndexOf('.');
        return name.substring(0, index);
    }

    public void searchMp4() {

        File sd = Environment.getExternalStorageDirectory();
        path = sd.getPath() + "/Air55/";

        File file = new File(path);
        File[] fileArray = file.listFiles();
        for (File f : fileArray) {
            if (f.isFile()) {
                if (".mp4".equalsIgnoreCase(getFileEx(f))) {
                }
            }
        }

    }

    /**
     * Only the path of the kind being shared is passed (the video for isRecord, else the picture);
     * each holds the last one chosen, or "" if none has been chosen yet.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();

        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // For videos, these three platforms are hidden from the share panel, leaving the others.
        if (isRecord){
            oks.addHiddenPlatform(Facebook.NAME);
            oks.addHiddenPlatform(Twitter.NAME);
            oks.addHiddenPlatform(LinkedIn.NAME);
        }

        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle("");
        // titleUrl QQ和QQ空间跳转链接
        oks.setTitleUrl("http://sharesdk.cn");
        // text是分享文本，所有平台都需要这个字段
        oks.setText("");

        System.out.println(share_pic);
        // Only one of the file path and the image path is filled, as chosen by isRecord; the other
        // gets "".
        oks.setFilePath(isRecord ? share_rec : "");
        // imagePath是本地的图片路径，所有平台都支持这个字段
        oks.setImagePath(isRecord ? "" : share_pic);
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl("");
        //comment是我对这条分享的评论，仅在人人网使用
        oks.setComment("");
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(m_context.getString(com.wang.avi.R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl("");
        oks.show(m_context);
    }


    /**
     * Decodes the whole file at full size with no sampling; a null path or a file that cannot be
     * opened gives null.
     */
    public Bitmap get_bitmap(String path) {

        Bitmap bitmap = null;
        if (path != null) {
            FileInputStream in;
            try {
                in = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return bitmap;
            }

            try {
                // The stream is closed only when decoding returns normally; an IOException from
                // getFD leaves it open.
                bitmap = BitmapFactory.decodeFileDescriptor(in.getFD());
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    private void select_item(int position) {
        Album item = snapshot_list.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri mUri = Uri.parse("file://" + item.getPath());
        if (item.getImage()) {
            intent.setDataAndType(mUri, "image/*");
        }
    }

    /**
     * Read when a video page is tapped, so a later call changes how later taps behave.
     */
    public void setOpenType(int type) {
        openType = type;
    }

    public void setMsgCallback(MsgCallback callback) {
        mMsgCallback = callback;
    }

    /**
     * Returns true once the scan of the Air55 folder has finished, creating that single folder
     * level first if it is missing; returns false and shows a toast when external storage is not
     * mounted.
     */
    public boolean recSearch() {

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))  //Device mounted
        {
            File sd = Environment.getExternalStorageDirectory();
            path = sd.getPath() + "/Air55/";
            File file = new File(path);
            if (!file.exists()) file.mkdir();
            mFileItems = new ArrayList<String>();

            getFile(file);

            return true;

        } else {
            // recSearch runs on the scan thread, which has no looper, so the toast goes to the UI thread.
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
            Toast.makeText(m_context, "未找到存储卡", Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
    }

    /**
     * Walks the tree depth-first with no depth limit; a null or empty listing, from a plain file,
     * an I/O error or an empty folder, adds nothing.
     */
    public void getFile(File file) {
        File[] fileArray = file.listFiles();

        if (fileArray != null && fileArray.length != 0) {
            for (File f : fileArray) {
                if (f.isFile()) {
                    // Extensions are compared case-insensitively, so "A.JPG" and "b.Mp4" both
                    // count.
                    if (".avi".equalsIgnoreCase(getFileEx(f)) ||
                            ".jpg".equalsIgnoreCase(getFileEx(f)) ||
                            ".mp4".equalsIgnoreCase(getFileEx(f))) {
                        Album album = new Album();
                        album.setSize(f.length());
                        album.setDate(new Date(f.lastModified()));
                        album.setPath(f.getPath());

                        if (".jpg".equalsIgnoreCase(getFileEx(f))) {
                            album.setImage(true);
                            f.getAbsolutePath();
                            // Pictures get a 108x87 thumbnail view only when decoding works;
                            // videos always get one, falling back to the video_play icon.
                            Bitmap bmp = getImageThumbnail(f.getAbsolutePath(), 108, 87);
                            if (bmp != null) {
                                album.image_view = new ImageView(m_context);
                                album.image_view.setImageBitmap(bmp);
                            }
                        } else {
                            album.setImage(false);
                            Bitmap bmp = getVideoThumbnail(f.getAbsolutePath(), 108, 87, MediaStore.Video.Thumbnails.MINI_KIND);

                            if (bmp != null) {
                                album.image_view = new ImageView(m_context);
                                album.image_view.setImageBitmap(bmp);
                            } else {
                                album.image_view = new ImageView(m_context);
                                album.image_view.setImageResource(R.mipmap.video_play);
                            }
                        }

                        list.add(album);
                    }
                } else {
                    // Anything that is not a plain file is scanned as a directory.
                    getFile(f);
                }

            }
        }
    }


    /**
     * Returns the text from the last dot to the end, dot included: "clip.tar.MP4" gives ".MP4",
     * "README" gives "", and ".hidden" gives ".hidden".
     */
    public String getFileEx(File file) {
        String fileName = file.getName();
        //得到.的位置
        int start = fileName.lastIndexOf('.');
        if (start < 0) {
            return "";
        }
        int end = fileName.length();
        return fileName.substring(start, end);
    }

    //按比例缩小图片后再截取指定大小的缩略图
    private Bitmap getImageThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        int beWidth = w / width;
        int beHeight = h / height;
        int be;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        // Centre-crops the sampled bitmap to exactly width by height, and OPTIONS_RECYCLE_INPUT
        // frees the sampled bitmap afterwards.
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath, options), width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        // Takes one MINI_KIND frame from the video, then crops it to the size asked for in the
        // same way as pictures.
        return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(videoPath, kind), width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }


    /**
     * Reads record_list directly rather than a copy, so any change to that list must be followed
     * by notifyDataSetChanged.
     */
    public class RecordGridViewAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public RecordGridViewAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Extracts a fresh video frame on every bind, on the UI thread; when no frame can be read,
         * the camera_defaut resource is shown instead.
         */
        private void procCover(ImageView mIcon, Album item) {
            Bitmap mBitmap = ThumbnailUtils.createVideoThumbnail(item.getPath(),
                    MediaStore.Video.Thumbnails.MINI_KIND);
            if (mBitmap == null) {
                mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.camera_defaut);
            }
            mIcon.setImageBitmap(mBitmap);

        }

        @Override
        public int getCount() {
            return record_list.size();
        }

        @Override
        public Object getItem(int position) {
            return record_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView mIcon;
            if (record_list.size() > 0) {
                Album item = record_list.get(position);
                if (convertView == null) {
                    // The cell's ImageView is stored as the tag so reused cells skip findViewById;
                    // the grid click listener reads this same tag.
                    convertView = mInflater.inflate(R.layout.record_grid_item, null);
                    mIcon = (ImageView) convertView.findViewById(android.support.design.R.id.image);
                    convertView.setTag(mIcon);
                } else {
                    mIcon = (ImageView) convertView.getTag();
                }

                // Five pixels of padding on every side marks the selected item, and zero padding
                // marks the rest.
                if (item.selected == false) mIcon.setPadding(0, 0, 0, 0);
                else mIcon.setPadding(5, 5, 5, 5);
                procCover(mIcon, item);
            }
            return convertView;
        }
    }

    //缩略图的视图
    public class AlbumPicAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public AlbumPicAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Before layout the view's size is 0, so 80x80 is used; the whole file is decoded on each
         * bind and scaled to that size, and a failed open or decode shows camera_defaut.
         */
        private void procCover(ImageView mIcon, Album item) {
            int width = mIcon.getWidth();
            int height = mIcon.getHeight();

            if (0 >= width) width = 80;
            if (0 >= height) height = 80;
            Bitmap mBitmap = null;
            FileInputStream fis;
            try {
                fis = new FileInputStream(item.getPath());
                mBitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (mBitmap != null) {

                mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
            } else {
                mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.camera_defaut);
            }
            mIcon.setImageBitmap(mBitmap);
        }

        @Override
        public int getCount() {
            return snapshot_list.size();
        }

        @Override
        public Object getItem(int position) {
            return snapshot_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView mIcon;
            if (snapshot_list.size() > 0) {
                Album item = snapshot_list.get(position);
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.album_grid_item, null);
                    mIcon = (ImageView) convertView.findViewById(android.support.design.R.id.image);
                    convertView.setTag(mIcon);
                } else {
                    mIcon = (ImageView) convertView.getTag();
                }

                if (item.selected == false) mIcon.setPadding(0, 0, 0, 0);
                else mIcon.setPadding(5, 5, 5, 5);
                procCover(mIcon, item);
            }
            return convertView;
        }
    }


    //图片的
    public class SnapshotViewPageAdapter extends PagerAdapter {


        public SnapshotViewPageAdapter() {
        }

        @Override
        public int getCount() {
            System.out.println("当前的总长度是" + snapshot_list.size());
            return snapshot_list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            Log.e("log", "destroyItem: " + position);
            System.out.println("删除的位置" + position);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as gone, so each notifyDataSetChanged recreates all pages and
            // the position tags match the list again after a removal.
            return POSITION_NONE;
        }

        @SuppressLint("NewApi")
        @Override
        public Object instantiateItem(View container, int position) {
            //显示单个图片不显示缩略图
            Bitmap mBitmap = null;
            System.out.println("载入图片的位置" + position);
            Album item = snapshot_list.get(position);
            FileInputStream fis;
            try {
                fis = new FileInputStream(item.getPath());
                mBitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            item.image_view = new ImageView(m_context);
            item.image_view.setScaleType(ImageView.ScaleType.FIT_XY);//使图片适应屏幕
            item.image_view.setImageBitmap(mBitmap);
            ((ViewPager) container).addView(item.image_view);

            container.setTag(item.image_view);

            // The tag carries the page's index for the click listener; it stays correct because
            // pages are rebuilt whenever the list changes.
            item.image_view.setTag(position);

            //显示单个图片的点击初始化
            item.image_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    Album item = snapshot_list.get(position);
                    //显示图片，图片点击由第三方打开
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    Uri mUri = Uri.parse("file://" + item.getPath());
                    intent.setDataAndType(mUri, "image/*");
                    Log.e("xx", "path = " + item.getPath());
                    m_context.startActivity(intent);
                }
            });
            return item.image_view;
        }
    }

    /**
     * Builds one page per video from record_list: a frame as the background and the play icon
     * drawn on top.
     */
    public class RecordViewPageAdapter extends PagerAdapter {
        LayoutInflater inflater;

        public RecordViewPageAdapter() {
            inflater = (LayoutInflater)
                    m_context.getSystemService(m_context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return record_list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            Log.e("log", "destroyItem: " + position);
            // The page itself is removed, since after a deletion the position may no longer name
            // the album whose page this was.
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a deleted
         * video's page is not kept.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @SuppressLint("NewApi")
        @Override
        public Object instantiateItem(View container, int position) {
            Log.e("log", "instantiateItem: " + position);
            Album item = record_list.get(position);
            // Extracted on the UI thread each time a page is built; camera_defaut stands in when
            // no frame can be read.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.camera_defaut);
            }

            Drawable bd = new BitmapDrawable(m_context.getResources(), bitmap);

            item.image_view = new ImageView(m_context);
            item.image_view.setBackground(bd);
            item.image_view.setImageResource(R.mipmap.video_play);
            ((ViewPager) container).addView(item.image_view);
            container.setTag(item.image_view);
            item.image_view.setTag(position);
            item.image_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.e("log", "onclick");
                    int position = (Integer) v.getTag();
                    Album item = record_list.get(position);
                    //点击视频，视频由本程序打开
                    if (1 == openType) {
                        Message msg = new Message();
                        msg.what = 131073;
                        Bundle bundle = new Bundle();
                        bundle.putString("RecFilePath", item.getPath());
                        msg.setData(bundle);
                        mMsgCallback.onCallback(msg);
                    } else {
                        Intent intent = new Intent(m_context, PlayerActivity.class);
                        intent.putExtra("playFile", item.getPath());
                        System.out.println("视频的播放路径" + item.getPath());
                        m_context.startActivity(intent);
                    }
                }
            });

            return item.image_view;
        }
    }
}
